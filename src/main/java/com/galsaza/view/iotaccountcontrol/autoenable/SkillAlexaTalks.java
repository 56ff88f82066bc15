/*
 * Serializable holder for one skill talk entry: example phrases, language and a one-sentence
 * description. All three fields start as empty strings and are public, with getters and setters as
 * well.
 */
package com.galsaza.view.iotaccountcontrol.autoenable;

import java.io.Serializable;

public class SkillAlexaTalks implements Serializable
{
    /**
     * Semicolon-separated phrases; FragLinkAlexaSkillSuccess splits this on ';' and quotes each
     * part on its own line.
     */
    public String examplePhrases = "";

    public String getExamplePhrases() {
        return examplePhrases;
    }

    public void setExamplePhrases(String examplePhrases) {
        this.examplePhrases = examplePhrases;
    }

    public String language = "";
    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String skillOneSentenceDescription= "";

    public String getSkillOneSentenceDescription() {
        return skillOneSentenceDescription;
    }

    public void setSkillOneSentenceDescription(String skillOneSentenceDescription) {
        this.skillOneSentenceDescription = skillOneSentenceDescription;
    }

}
