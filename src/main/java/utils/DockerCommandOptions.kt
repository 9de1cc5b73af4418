/*
 * Turns the Option-annotated Gradle provider properties of an implementing object into a flat
 * argument list for a docker command. toList walks the runtime class and each superclass, reads
 * every annotated property and dispatches on its provider type to a local converter. Each
 * converter emits either a bare flag or flag-value pairs, and skips options listed in exclude.
 * Unsupported types throw RuntimeException.
 */
package utils

import kotlin.reflect.KProperty1
import kotlin.reflect.full.declaredMemberProperties
import org.gradle.api.file.RegularFile
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.SetProperty

/**
 * Implementers only declare annotated properties. Arguments come out grouped by class, starting
 * from the runtime class and moving up, then in the order reflection yields the properties.
 */
interface DockerCommandOptions {

    /**
     * Runtime retention is required because toList finds this annotation by reflection. option is
     * the literal flag written into the output.
     */
    @Target(AnnotationTarget.PROPERTY)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class Option(val option: String)

    /**
     * Build command properties into a list of strings to pass to docker command.
     * @param exclude List of docker command options to exclude.
     * @return List of strings containing docker command options.
     */
    fun toList(exclude: List<String> = emptyList()): List<String> {

        fun include(option: Option): Boolean {
            // Matches the exact flag string, so one excluded flag removes every pair it would have
            // produced.
            return !exclude.contains(option.option)
        }

        fun toBooleanOption(property: Property<Boolean>, option: Option): List<String> {
            // A true value emits only the flag, and false emits nothing.
            return if (property.get() && include(option)) listOf(option.option) else emptyList()
        }

        fun toStringOption(property: Property<String>, option: Option): List<String> {
            // Flag and value are separate elements, e.g. a flag with value "app" gives [flag,
            // "app"].
            return if (property.isPresent && include(option)) listOf(option.option, property.get()) else emptyList()
        }

        fun toFileOption(property: RegularFileProperty, option: Option): List<String> {
            // Emits the absolute path so the argument does not depend on the working directory.
            return if (property.isPresent && include(option)) listOf(option.option, property.get().asFile.absolutePath) else emptyList()
        }

        fun toListOption(property: ListProperty<String>, option: Option): List<String> {
            // The flag is repeated per element: ["a", "b"] gives [flag, "a", flag, "b"], and an
            // empty list gives nothing.
            return if (include(option)) property.get().flatMap { listOf(option.option, it) } else emptyList()
        }

        fun toMapOption(property: MapProperty<String, String>, option: Option): List<String> {
            // Entries become key=value, e.g. {"A": "1"} gives [flag, "A=1"].
            return if (include(option)) property.get().flatMap { listOf(option.option, "${it.key}=${it.value}") } else emptyList()
        }

        fun toSetOption(property: SetProperty<String>, option: Option): List<String> {
            return if (include(option)) property.get().flatMap { listOf(option.option, it) } else emptyList()
        }

        // Gradle's generated subclass of a task hides the annotations: read each declaring class
        return generateSequence<Class<*>>(javaClass) { it.superclass }.toList()
            .flatMap { it.kotlin.declaredMemberProperties }
            .flatMap { property ->
                property
                    .annotations
                    .filterIsInstance<Option>()
                    .flatMap { option ->
                        when (val value = (property as KProperty1<Any, *>).get(this)) {
                            is Property<*> ->
                                when (value.orNull) {
                                    is Boolean -> toBooleanOption(value as Property<Boolean>, option)
                                    is String -> toStringOption(value as Property<String>, option)
                                    is RegularFile -> toFileOption(value as RegularFileProperty, option)
                                    // An unset Property of any type contributes no arguments.
                                    null -> emptyList()
                                    else -> throw RuntimeException("Option Property<T> type ${value.orNull?.javaClass} missing implementation.")
                                }
                            is ListProperty<*> -> toListOption(value as ListProperty<String>, option)
                            is MapProperty<*, *> -> toMapOption(value as MapProperty<String, String>, option)
                            is SetProperty<*> -> toSetOption(value as SetProperty<String>, option)
                            else -> {
                                // Also reached when the property itself holds null.
                                throw RuntimeException("Option type ${value?.javaClass} missing implementation.")
                            }
                        }
                    }
            }
    }

}
