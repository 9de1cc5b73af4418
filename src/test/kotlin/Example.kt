/*
 * Runs DockerPull outside a real build. execute stands in for Gradle's up-to-date check and action
 * loop. main pulls an image named on the command line, then prints the docker run command formed
 * from a Run task whose label holds the pulled digest.
 */
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.internal.TaskInternal
import org.gradle.api.internal.TaskOutputsInternal
import org.gradle.testfixtures.ProjectBuilder
import tasks.DockerPull
import utils.DockerCommandOptions

// Gradle's part: a task runs, in its output folder, unless its up-to-date check holds
fun execute(task: DockerPull): Boolean {
    // This uses Gradle's internal up-to-date spec; when that spec holds, the method returns false
    // before any action runs.
    if ((task.outputs as TaskOutputsInternal).upToDateSpec.isSatisfiedBy(task as TaskInternal)) return false
    task.digestFile.get().asFile.parentFile.mkdirs()
    task.actions.forEach { it.execute(task) }
    return true
}

open class Run : DefaultTask(), DockerCommandOptions {
    @DockerCommandOptions.Option("--rm") val rm = project.objects.property(Boolean::class.java)
    @DockerCommandOptions.Option("--label") val labels = project.objects.mapProperty(String::class.java, String::class.java)
}

// Pulls NAME [TAG [DIGEST]] as a build script that applies the plugin would
fun main(args: Array<String>) {
    val project = ProjectBuilder.builder().withProjectDir(File("target/example")).build()
    project.pluginManager.apply("docker")
    val pull = project.tasks.register("pull", DockerPull::class.java) {
        it.name.set(args[0])
        // The tag and digest are optional by count: with two arguments, only the name and tag are
        // set.
        if (args.size > 1) it.tag.set(args[1])
        if (args.size > 2) it.digest.set(args[2])
    }.get()
    println(if (execute(pull)) "> Task :pull" else "> Task :pull UP-TO-DATE")
    val digest = pull.digestFile.get().asFile.readText()
    println(digest)

    val run = project.tasks.register("run", Run::class.java) {
        it.rm.set(true)
        it.labels.put("digest", digest)
    }.get()
    // toList gives --rm followed by --label digest=<recorded digest>, and the image reference
    // comes last.
    println("docker run " + (run.toList() + pull.image).joinToString(" "))
}
