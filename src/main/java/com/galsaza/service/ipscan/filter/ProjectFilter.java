package com.galsaza.service.ipscan.filter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Speaker projects (hardware models) this app does not control; a found speaker of such a project
 * is dropped. This build blocks none.
 */
public class ProjectFilter {

    public static final Set<String> BLOCKED_PROJECTS = Collections.unmodifiableSet(new HashSet<String>());

    public static boolean isBlockedProject(String project) {
        return project != null && BLOCKED_PROJECTS.contains(project);
    }
}
