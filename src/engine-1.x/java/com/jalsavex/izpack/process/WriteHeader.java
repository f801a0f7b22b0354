/*
 * Logs a boxed header titled args[0], then each further argument on its own line; with no
 * arguments it logs nothing.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.util.AbstractUIProcessHandler;

public class WriteHeader extends ProcessHelper{
    
    @Override
    public void run(final AbstractUIProcessHandler handler, final String[] args) throws Exception {
        this.handler = handler;

        if (args.length > 0) {
            log("");
            log(60, "+" + repeat('-', 120));
            log("|   " + args[0]);
            log(60, "+" + repeat('-', 120));
            for (int i = 1; i < args.length; i++) {
                log(args[i]);
            }
        }
    }
}
