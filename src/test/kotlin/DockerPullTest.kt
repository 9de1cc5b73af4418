/*
 * Pulls an image through a registry with DockerPull tasks in a child project, using the execute
 * helper so that each call reports whether the task ran or was up to date. The image name and
 * digest come from the TEST_IMAGE and TEST_DIGEST environment variables. A second test checks the
 * search for the plugin's project.
 */
import com.github.dockerjava.api.DockerClient
import org.gradle.kotlin.dsl.extra
import org.gradle.kotlin.dsl.getValue
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import tasks.DockerPull
import utils.dockerPluginProject

// TEST_IMAGE:latest, with TEST_DIGEST, is in a registry and not local: .ci/run seeds it
class DockerPullTest {

    private val name = System.getenv("TEST_IMAGE")
    private val digest = System.getenv("TEST_DIGEST")

    @Test
    fun `a subproject pulls by tag and by digest, up to date while the local image has the recorded digest`() {
        val root = ProjectBuilder.builder().build()
        root.pluginManager.apply("docker")
        // Read from the root's extra properties under the name dockerClient, where the plugin's
        // apply stores the client.
        val dockerClient: DockerClient by root.extra
        val tasks = ProjectBuilder.builder().withParent(root).build().tasks

        val pull = tasks.register("pull", DockerPull::class.java) { it.name.set(name) }.get()
        assertTrue(execute(pull))
        assertEquals("$name@$digest", pull.digestFile.get().asFile.readText())
        // The digest file is unchanged and the image is local, so this second call finds the task
        // up to date and returns false.
        assertFalse(execute(pull))

        // Same digest file, image gone
        dockerClient.removeImageCmd("$name:latest").withForce(true).exec()
        val byDigest = tasks.register("byDigest", DockerPull::class.java) {
            it.name.set(name)
            it.digest.set(digest)
        }.get()
        // Setting a digest does not make the task up to date while the image is missing; it runs
        // once, then holds.
        assertTrue(execute(byDigest))
        assertFalse(execute(byDigest))
    }

    @Test
    fun `a project without the plugin above it has no docker client`() {
        // A lone project has neither the plugin nor a parent, so dockerPluginProject reaches a
        // null parent and checkNotNull throws.
        assertThrows<IllegalStateException> { ProjectBuilder.builder().build().dockerPluginProject() }
    }

}
