/*
 * Serves battery snapshots over Binder. onTransact answers the interface query with DESCRIPTOR and
 * checks the caller's token on its own two codes. It then dispatches either to getSnapshot, which
 * collects stats through a PrivilegedShellExecutor and returns them as a Bundle, or to destroy,
 * which ends the process. requestSnapshot is the client half and writes the same token and code.
 */
package codes.swistak.batterymonitor.advancedstats

import android.content.Context
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.Process
import android.os.RemoteException

import codes.swistak.batterymonitor.common.PrivilegedShellExecutor

import kotlin.system.exitProcess

internal class AdvancedStatsUserService : Binder {
    private val context: Context?

    constructor() {
        context = null
    }

    constructor(context: Context?) {
        // Keeps the application context rather than the caller's own context. A null context stays
        // null.
        this.context = context?.applicationContext
    }

    fun getSnapshot(): Bundle =
        AdvancedBatteryStatsCollector.collect(
            PrivilegedShellExecutor(),
            "shizuku",
            Process.myUid(),
            context,
            true
        ).toBundle()

    fun destroy() {
        exitProcess(0)
    }

    @Throws(RemoteException::class)
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // Without a reply parcel nothing can be answered, so every call is refused with false
        // before dispatch.
        reply ?: return false
        if (code == IBinder.INTERFACE_TRANSACTION) {
            reply.writeString(DESCRIPTOR)
            return true
        }
        // Only these two codes require the caller's interface token, and enforceInterface rejects
        // a mismatched one.
        if (code == TRANSACTION_getSnapshot || code == TRANSACTION_destroy) {
            data.enforceInterface(DESCRIPTOR)
        }
        return when (code) {
            TRANSACTION_getSnapshot -> {
                reply.writeNoException()
                reply.writeBundle(getSnapshot())
                true
            }

            TRANSACTION_destroy -> {
                // destroy ends the process, so nothing is ever written to the reply.
                destroy()
                true
            }

            else -> super.onTransact(code, data, reply, flags)
        }
    }

    companion object {
        internal const val DESCRIPTOR = "codes.swistak.batterymonitor.advancedstats.AdvancedStatsUserService"
        internal val TRANSACTION_getSnapshot = IBinder.FIRST_CALL_TRANSACTION
        internal val TRANSACTION_destroy = 16777115

        @Throws(RemoteException::class)
        fun requestSnapshot(binder: IBinder): Bundle? {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                data.writeInterfaceToken(DESCRIPTOR)
                binder.transact(TRANSACTION_getSnapshot, data, reply, 0)
                // Rethrows any exception the service wrote. It then reads the Bundle with this
                // module's class loader, so parcelled values of its classes can be rebuilt.
                reply.readException()
                return reply.readBundle(AdvancedBatterySnapshot::class.java.classLoader)
            } finally {
                reply.recycle()
                data.recycle()
            }
        }
    }
}
