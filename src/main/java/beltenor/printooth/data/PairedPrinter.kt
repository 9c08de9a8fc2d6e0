package beltenor.printooth.data

import io.paperdb.Paper

/**
 * The printer chosen in ActivityScanPrinter, kept in the Paper store under one key.
 */
class PairedPrinter(val name: String?, val address: String) {

    companion object {
        private const val KEY = "paired_printer"

        fun load(): PairedPrinter? = Paper.book().read<PairedPrinter>(KEY)

        fun save(printer: PairedPrinter) {
            Paper.book().write(KEY, printer)
        }

        fun remove() {
            Paper.book().delete(KEY)
        }
    }
}
