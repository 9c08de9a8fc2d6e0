/*
 * Keeps a context and passes loading, saving and clearing of the paired printer to PairedPrinter;
 * initStorage initializes Paper storage and replaces the held context.
 */
package printer

import android.annotation.SuppressLint
import android.content.Context
import io.paperdb.Paper
import old.adinapp.supermarket.G
import beltenor.printooth.data.PairedPrinter

@SuppressLint("StaticFieldLeak")
object ImageLoaderConfig {

    private var appContext : Context = G.getAppContext()

    fun getPairedPrinter() = PairedPrinter.load()

    fun initStorage(context : Context) {
        Paper.init(context)
        appContext = context
    }

    fun clearPairedPrinter() {
        PairedPrinter.remove()
    }

    /**
     * The name may be null, but an address is always required.
     */
    fun savePairedPrinter(name: String?, address: String) {
        PairedPrinter.save(PairedPrinter(name, address))
    }
}
