package core

/** A reference to one object; execute runs it as an effect. */
class ObjectRef(@Volatile var value: Any?) {
    fun execute() {
        (value as Runnable).run()
    }
}
