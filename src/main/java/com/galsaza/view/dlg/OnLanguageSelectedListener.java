/*
 * Callback that receives the language row tapped in AlexaLanguageDialog.
 */
package com.galsaza.view.dlg;

import com.galsaza.model.alexa.AlexaLanguageItem;

public interface OnLanguageSelectedListener {
    void onLanguageSelected(AlexaLanguageItem item);
}
