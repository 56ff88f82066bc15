package com.galsaza.view.iotaccountcontrol.autoenable;

import java.io.Serializable;
import java.util.List;

/**
 * An Alexa skill of a project in the IoT cloud: its id, name and stage, the Login with Amazon
 * clients that link it (skillAuth) and the phrases that show what to say to it.
 */
public class LPIoTSkillInfo implements Serializable {
    public String skillId;
    public String skillName;
    public String stage;
    public List<SkillAuth> skillAuth;
    public List<SkillAlexaTalks> skillAlexaTalks;

    /** A Login with Amazon client of a skill and the redirect url of its codes. */
    public static class SkillAuth implements Serializable {
        public String clientId;
        public String clientSecret;
        public String linkRedirectUri;
    }
}
