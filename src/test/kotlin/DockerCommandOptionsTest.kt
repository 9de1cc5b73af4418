/*
 * Checks how DockerCommandOptions turns a task's annotated properties into docker command-line
 * arguments. Gradle creates both task types from a test project. Options covers each accepted
 * property kind, including true, false and unset booleans, while Unsupported holds an Int property
 * that must be rejected.
 */
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import utils.DockerCommandOptions
import utils.DockerCommandOptions.Option

open class Options : DefaultTask(), DockerCommandOptions {
    /**
     * rm is true, so it yields a bare --rm; init set to false and tty left unset add nothing, as
     * the expected list shows.
     */
    @Option("--rm") val rm = project.objects.property(Boolean::class.java).value(true)
    @Option("--init") val init = project.objects.property(Boolean::class.java).value(false)
    @Option("--tty") val tty = project.objects.property(Boolean::class.java)
    @Option("--user") val user = project.objects.property(String::class.java).value("me")
    @Option("--workdir") val workdir = project.objects.property(String::class.java).value("/")
    @Option("--env-file") val envFile = project.objects.fileProperty().fileValue(File("/env"))
    /**
     * A list repeats its flag once per element, so a and b become --volume a --volume b; a map
     * entry A to 1 becomes --env A=1.
     */
    @Option("--volume") val volume = project.objects.listProperty(String::class.java).value(listOf("a", "b"))
    @Option("--dns") val dns = project.objects.setProperty(String::class.java).value(setOf("c"))
    @Option("--env") val env = project.objects.mapProperty(String::class.java, String::class.java).value(mapOf("A" to "1"))
}

open class Unsupported : DefaultTask(), DockerCommandOptions {
    @Option("--cpus") val cpus = project.objects.property(Int::class.javaObjectType).value(2)
}

class DockerCommandOptionsTest {

    private val tasks = ProjectBuilder.builder().build().tasks

    @Test
    fun `a task that Gradle creates gives each kind of option but the excluded ones`() {
        // The expected arguments are in flag order (dns, env, env-file, rm, user, volume), and
        // --workdir is absent because it is passed as excluded.
        assertEquals(
            listOf("--dns", "c", "--env", "A=1", "--env-file", "/env", "--rm", "--user", "me", "--volume", "a", "--volume", "b"),
            tasks.create("options", Options::class.java).toList(listOf("--workdir"))
        )
    }

    @Test
    fun `an option of another type throws`() {
        assertThrows<RuntimeException> { tasks.create("unsupported", Unsupported::class.java).toList() }
    }

}
