package persistence

/** Marks a class or field that the persisted app state leaves out (see app.auth.StatePersistence). */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FIELD)
annotation class PersistenceExcluded
