package com.zentalia.tuneIn.bean.callback;

import com.galsaza.model.tunein.TuneInItem;

/**
 * A loaded TuneIn programme page: the programme and its episodes (its children).
 */
public class ProgramDetailCallBack {
    private final TuneInItem program;

    public ProgramDetailCallBack(TuneInItem program) {
        this.program = program;
    }

    public TuneInItem getProgram() {
        return program;
    }
}
