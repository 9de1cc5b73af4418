package utils

import com.github.dockerjava.core.DefaultDockerClientConfig
import com.github.dockerjava.core.DockerClientImpl
import com.github.dockerjava.zerodep.ZerodepDockerHttpClient
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.kotlin.dsl.extra

open class DockerPlugin : Plugin<Project> {

    // The project's dockerClient, set up from DOCKER_HOST and the other standard settings
    override fun apply(project: Project) {
        // Reads DOCKER_HOST, the TLS settings and the rest from the environment and system
        // properties, so the build needs no Docker settings of its own.
        val config = DefaultDockerClientConfig.createDefaultConfigBuilder().build()
        // The HTTP client must use the same host and TLS setup as the config, or calls go to
        // another daemon.
        val httpClient = ZerodepDockerHttpClient.Builder()
            .dockerHost(config.dockerHost)
            .sslConfig(config.sslConfig)
            .build()
        // Read back by this key, as with "by root.extra".
        project.extra["dockerClient"] = DockerClientImpl.getInstance(config, httpClient)
    }

}

// The project that the docker plugin was applied to: this one or its nearest parent
fun Project.dockerPluginProject(): Project =
    if (plugins.hasPlugin(DockerPlugin::class.java)) this
    else checkNotNull(parent) { "The docker plugin is not applied to $path or its parents" }.dockerPluginProject()
