/*
 * Pairs a terminal string with a PASM string; both are set in the constructor and can be replaced
 * through setters, with no checks on either value.
 */
package com.dralero.mpos.model;

public class FetchDevInfo {
    private String terminal;
    private String PASM;

    public FetchDevInfo(String terminal, String PASM) {
        this.terminal = terminal;
        this.PASM = PASM;
    }

    public String getTerminal() {
        return terminal;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public String getPASM() {
        return PASM;
    }

    public void setPASM(String PASM) {
        this.PASM = PASM;
    }
}
