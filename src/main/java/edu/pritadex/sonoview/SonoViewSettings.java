/*
 * Process-wide holder, created when the class loads, for the current view configuration and
 * detection configuration. Each starts from its no-argument constructor, so the view settings hold
 * defaults until loaded or replaced.
 */
package edu.pritadex.sonoview;

import javax.swing.filechooser.FileNameExtensionFilter;

public final class SonoViewSettings
{
    private static final SonoViewSettings instance = new SonoViewSettings();
    
    public SonoViewConfiguration configuration = new SonoViewConfiguration();
    public SonoDetConfiguration detectionConfiguration = new SonoDetConfiguration();
    
    static
    {
        FileNameExtensionFilter[] fileFilters = new FileNameExtensionFilter[1];
        fileFilters[0] = new FileNameExtensionFilter("Sonoview configuration files (*.sonoview, *.xml)", "sonoview", "xml");
    }
    
    public static final SonoViewSettings getInstance()
    {
        return instance;
    }
    
    /**
     * Swaps in the given object by reference. When p_FireEvent is true, the manager is notified
     * only after the field already holds p_conf.
     */
    public void setConfiguration(SonoViewConfiguration p_conf, boolean p_FireEvent)
    {
        configuration = p_conf;
        if (p_FireEvent) SonoViewManager.getInstance().onDataChanged();
    }
}
