// Stand-in for the platform's schema annotations (com.jetbrains.rhizomedb): holds only what src/main calls.
package com.jetbrains.rhizomedb

// Unique and Indexed are not enforced (lookups scan); the cascade pair is read by delete.
@Target(AnnotationTarget.PROPERTY) @Retention(AnnotationRetention.RUNTIME) annotation class Unique
@Target(AnnotationTarget.PROPERTY) @Retention(AnnotationRetention.RUNTIME) annotation class Indexed

/** Deleting the entity that holds this attribute also deletes the entity it refers to. */
@Target(AnnotationTarget.PROPERTY) @Retention(AnnotationRetention.RUNTIME) annotation class CascadeDelete

/** Deleting the entity this attribute refers to also deletes the entity that holds it. */
@Target(AnnotationTarget.PROPERTY) @Retention(AnnotationRetention.RUNTIME) annotation class CascadeDeleteBy

@Target(AnnotationTarget.CLASS) annotation class Ident(val value: String)
