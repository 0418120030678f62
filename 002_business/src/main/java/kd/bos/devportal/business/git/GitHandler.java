package kd.bos.devportal.business.git;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * One git step on a resource of the developer portal, run for the form that asked for it.
 */
public interface GitHandler {
    void handler(GitContext context, AbstractFormPlugin plugin);
}
