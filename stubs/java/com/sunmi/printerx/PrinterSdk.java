/*
 * STAND-IN for the Sunmi printer SDK (the built-in printer of a Sunmi device, which the project
 * cannot have). It reports one built-in printer whose line and command APIs log what they print.
 */
package com.sunmi.printerx;

import android.content.Context;

import com.sunmi.printerx.api.CommandApi;
import com.sunmi.printerx.api.LineApi;

import java.util.Collections;
import java.util.List;

public class PrinterSdk {

    private static final PrinterSdk INSTANCE = new PrinterSdk();

    public static PrinterSdk getInstance() {
        return INSTANCE;
    }

    public void getPrinter(Context context, PrinterListen listen) throws SdkException {
        Printer printer = new Printer();
        listen.onDefPrinter(printer);
        listen.onPrinters(Collections.singletonList(printer));
    }

    public interface PrinterListen {
        void onDefPrinter(Printer printer);

        void onPrinters(List<Printer> printers);
    }

    public static class Printer {
        private final LineApi lineApi = new LineApi();
        private final CommandApi commandApi = new CommandApi();

        public LineApi lineApi() {
            return lineApi;
        }

        public CommandApi commandApi() {
            return commandApi;
        }
    }
}
