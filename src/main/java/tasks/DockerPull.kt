/*
 * Pulls a Docker image with the docker-java client, which is stored as an extra property on the
 * Docker plugin project, then writes the image's first repository digest to a file. Gradle treats
 * the task as up to date while inspecting the local image still gives the recorded digest. Each
 * run pulls first and then records the digest.
 */
package tasks

import com.github.dockerjava.api.DockerClient
import com.github.dockerjava.api.async.ResultCallback
import org.gradle.api.DefaultTask
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.gradle.kotlin.dsl.extra
import org.gradle.kotlin.dsl.getValue
import utils.dockerPluginProject

open class DockerPull : DefaultTask() {

    @get:Input
    val name: Property<String> = project.objects.property(String::class.java)


    @get:Input
    val tag: Property<String> = project.objects.property(String::class.java)
        .convention("latest")


    @get:Input
    @get:Optional
    val digest: Property<String> = project.objects.property(String::class.java)


    @get:OutputFile
    val digestFile: RegularFileProperty = project.objects.fileProperty()
        .convention(name.flatMap {
            // Defaults to <buildDir>/<name>-digest.json, so name must be set for this default to
            // resolve.
            project.layout.buildDirectory.file("$it-digest.json")
        })


    @get:Internal
    val image: String by lazy {
        val n = name.get()
        val t = tag.get()
        if (digest.isPresent) {
            "$n:$t@${digest.get()}"
        } else {
            "$n:$t"
        }
    }

    internal fun imageExist(): Boolean {

        val dockerClient: DockerClient by project.dockerPluginProject().extra

        return try {

            val inspect = dockerClient.inspectImageCmd(image).exec()

            digestFile.get().asFile.readText() == inspect.repoDigests?.first()
        } catch (e: Exception) {
            // An image that cannot be inspected, an unreadable digest file or an empty digest list
            // all end here, so the task runs.
            false
        }
    }

    private fun pull() {
        val dockerClient: DockerClient by project.dockerPluginProject().extra

        dockerClient.pullImageCmd(image)
            .exec(ResultCallback.Adapter())
            ?.awaitCompletion()
    }

    private fun updateDigest() {

        val dockerClient: DockerClient by project.dockerPluginProject().extra

        val inspect = dockerClient.inspectImageCmd(image).exec()

        // Runs after the pull, so the file holds the same value imageExist later compares.
        digestFile.get().asFile.writeText(inspect.repoDigests!!.first())
    }

    init {
        // Up to date only while the local image still matches the recorded digest
        outputs.upToDateWhen { (it as DockerPull).imageExist() }
    }

    @TaskAction
    fun exec() {
        pull()
        updateDigest()
    }

}
