/*
 * Stand-in for the process panel handler of the patched installer build: the member that the
 * process jobs call.
 */
package com.izforge.izpack.panels.process;

import com.izforge.izpack.api.handler.AbstractUIHandler;

public interface AbstractUIProcessHandler extends AbstractUIHandler {

    void logOutput(String message, boolean stderr);
}
