/*
 * An interface whose two members have default bodies that throw when called.
 */
package unnamed

interface ISerializable {
    fun serializeInto(): Unit = throw Exception("compilation exception")
    fun deserializeFrom(): Unit = throw Exception("compilation exception")
}
