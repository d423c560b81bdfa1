/*
 * The integer-field view of a Bundle that battery readings are read from and written to.
 */
package codes.swistak.batterymonitor.monitoring

interface BundleFieldAccessor {
    fun containsKey(key: String): Boolean
    fun getInt(key: String): Int
    fun putInt(key: String, value: Int)
}
