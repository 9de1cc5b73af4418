// Stand-in for the two members of Gradle's Kotlin DSL that the plugin uses: no registry here serves that jar
package org.gradle.kotlin.dsl

import kotlin.reflect.KProperty
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.plugins.ExtraPropertiesExtension

val ExtensionAware.extra: ExtraPropertiesExtension
    get() = extensions.extraProperties

@Suppress("UNCHECKED_CAST")
operator fun <T> ExtraPropertiesExtension.getValue(receiver: Any?, property: KProperty<*>): T =
    get(property.name) as T
