/*
 * Holds the persisted settings of the sonogram view: row timing, overlap, row counts, frame sizes
 * and positions, filter bands and the last selection. JAXB annotations map it to and from an XML
 * file in the knowledge-base folder. Many timing and row values come in pairs, a fixed one and a
 * Dynamic one, and the DynAware getters pick between them by the dynamicSize flag. load reads a
 * whole object from the file and copies its fields into this instance with shallowCopyFrom, so
 * callers keep the same object after loading, and store writes this instance back to the same
 * path. getFilterCorners and getFilterString turn the filter band table into corner frequencies
 * and display text.
 */
package edu.pritadex.sonoview;

import edu.pritadex.commons.detection.SonoViewPick;
import edu.pritadex.commons.detection.TraceViewState.FilterType;
import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.commons.ui.AbstractConfiguration;
import edu.pritadex.commons.util.UiDefaults;
import edu.pritadex.commons.util.Persistable;
import edu.pritadex.commons.util.XmlFiles;
import edu.pritadex.commons.util.Log;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;

@XmlRootElement(name="SonoView")
public final class SonoViewConfiguration extends AbstractConfiguration implements Persistable
{
    private static final long serialVersionUID = 9198140437795823976L;
    
    /**
     * Instance field, not static, and left out of the XML. Each new instance computes it from the
     * current knowledge-base folder, so construction dereferences SuiteManager's knowledge base.
     * If that folder changes later, call updateKnowbaseFolder to refresh the path.
     */
    @XmlTransient public String DEFAULT_CONFIGFILE = SuiteManager.INSTANCE.getKnowledgebase().folder.getAbsolutePath() + File.separator + "sonoview.xml";
    /**
     * Default row length is five minutes, 300000 ms.
     */
    private int milliSecondsPerRow = 5 * 60 * 1000;
    /**
     * Field initializers run in order before the constructor body, so each Dynamic twin starts
     * with its fixed value as it is at this point. The constructor's later changes to
     * overlapMilliSeconds and displayedRows therefore do not reach overlapMilliSecondsDynamic or
     * displayedRowsDynamic, which stay at 30000 and 20.
     */
    private int milliSecondsPerRowDynamic = milliSecondsPerRow;
    private float milliSecondsPerRowSamplingRate = 250;
    private float milliSecondsPerRowSamplingRateDynamic = milliSecondsPerRowSamplingRate;
    /**
     * 30000 ms by default, halved to 15000 by the constructor in compact layout.
     */
    private int overlapMilliSeconds = 30 * 1000;
    private int overlapMilliSecondsDynamic = overlapMilliSeconds;
    
    private int displayedRows = 20;
    private int displayedRowsDynamic = displayedRows;
    private int prefetchedRows = 1;
    private boolean dynamicSize = true;
    private boolean showMarkers = true;
    private boolean showTimeLineMarkers = true;
    private boolean traceViewOpen = false;
    private boolean eventListOpen = true;
    
    // Dynamic size:
    private double overlapMinFactorDynamic = 0.05f;
    private float screensRenderedDynamic = 1;
    private int roundSecondsPerRowDynamic = 30;
    
    /**
     * These holders are shared by reference after shallowCopyFrom, and the Dimension and Point
     * setters below change them in place rather than replacing them.
     */
    private AbstractConfiguration.FrameSize mainFrameSize;
    private AbstractConfiguration.FrameSize traceFrameSize;
    private AbstractConfiguration.FrameSize listFrameSize;
    /**
     * Unlike the main, trace and list frames, the spectra frame does not take its size and
     * position from UiDefaults; it starts at 500 by 700 at 0,0.
     */
    private AbstractConfiguration.FrameSize spectraFrameSize = new AbstractConfiguration.FrameSize(500, 700);
    
    private AbstractConfiguration.FramePosition mainFramePosition;
    private AbstractConfiguration.FramePosition traceFramePosition;
    private AbstractConfiguration.FramePosition listFramePosition;
    private AbstractConfiguration.FramePosition spectraFramePosition = new AbstractConfiguration.FramePosition(0,0);
    
    private float overlapComposite = 0.5f;
    
    /**
     * Six slots, all zero until replaced; the array is handed out and replaced by reference, never
     * copied.
     */
    private int[] filterSettings = new int[6];
    /**
     * Row 0 holds high-pass corners and row 1 low-pass corners, one column per FilterType from
     * FIRST to FIFTH, as read by getFilterCorners. A value of 0 or less means that corner is off,
     * so the defaults give FIRST only a low-pass of 1 and FIFTH only a high-pass of 10.
     */
    private float[][] filterBands = {{0, 1, 1, 5, 10}, {1, 5, 20, 40, 0}};
    private FilterType zoomFilterSettings = FilterType.NONE;
    private int jbases = 0;
    
    private int selectionLengthIndex = 0;
    
    private long selectionStart = 0;
    /**
     * Null until a pick is set, here or through shallowCopyFrom.
     */
    private SonoViewPick selectionPick;
    private long selectionLength = 0;
    private long lastPageStart = 0;
    
    private boolean sonoviewFirstStart = true;
    private boolean disableTraceView = true;
    private boolean autoOpenHypoline = true;
    private boolean keepSelectionLength = false;
    
    private boolean attachAmplitudeInfo = false;
    
    /**
     * Sizes the row count from the number of active entries in the knowledge base's registry, and
     * takes the main, trace and list frame positions and sizes from the UI defaults.
     */
    public SonoViewConfiguration()
    {
        UiDefaults cfg = UiDefaults.getInstance();
        // Fallback used when the registry lookup throws.
        int rows = 6;
        try
        {
            // Math.max keeps the divisor at least 1, so an empty registry gives 100 displayed rows
            // instead of a division by zero.
            rows = Math.max(1, SuiteManager.INSTANCE.getKnowledgebase().snsRegistry.getAllActiveSNS().length);
        }
        catch (Exception kfE)
        {
            // fall back to the default row count
        }
        if (cfg.compactLayout)
        {
            overlapMilliSeconds /= 2;
        }
        // Integer division: 4 active entries give 25 rows, and the fallback of 6 gives 16.
        // Prefetched rows then take the same count.
        displayedRows = 100 / rows;
        prefetchedRows = displayedRows;
        
        mainFramePosition = UiDefaults.framePosition(cfg.mainFrameKey);
        traceFramePosition = UiDefaults.framePosition(cfg.traceFrameKey);
        listFramePosition = UiDefaults.framePosition(cfg.listFrameKey);
        
        mainFrameSize = UiDefaults.frameSize(cfg.mainFrameKey);
        traceFrameSize = UiDefaults.frameSize(cfg.traceFrameKey);
        listFrameSize = UiDefaults.frameSize(cfg.listFrameKey);
    }
    
    /**
     * Runs the field initializers, including the config file path, but not the body of the
     * no-argument constructor. It then copies every other field from toCopy.
     */
    public SonoViewConfiguration(final SonoViewConfiguration toCopy)
    {
        shallowCopyFrom(toCopy);
    }
    
    /**
     * Copies every field except DEFAULT_CONFIGFILE by plain assignment, so the target keeps its
     * own path. Arrays, frame holders and the pick end up shared with changedObj rather than
     * duplicated. A later setFilterSettings on either object replaces only its own reference, but
     * setMainFrameSize and the other holder setters change what both objects see.
     */
    private void shallowCopyFrom(final SonoViewConfiguration changedObj)
    {
        milliSecondsPerRow = changedObj.milliSecondsPerRow;
        milliSecondsPerRowDynamic = changedObj.milliSecondsPerRowDynamic;
        milliSecondsPerRowSamplingRate = changedObj.milliSecondsPerRowSamplingRate;
        milliSecondsPerRowSamplingRateDynamic = changedObj.milliSecondsPerRowSamplingRateDynamic;
        overlapMilliSeconds = changedObj.overlapMilliSeconds;
        overlapMilliSecondsDynamic = changedObj.overlapMilliSecondsDynamic;
        
        displayedRows = changedObj.displayedRows;
        displayedRowsDynamic = changedObj.displayedRowsDynamic;
        prefetchedRows = changedObj.prefetchedRows;
        dynamicSize = changedObj.dynamicSize;
        showMarkers = changedObj.showMarkers;
        showTimeLineMarkers = changedObj.showTimeLineMarkers;
        traceViewOpen = changedObj.traceViewOpen;
        eventListOpen = changedObj.eventListOpen;
        
        // Dynamic size:
        overlapMinFactorDynamic = changedObj.overlapMinFactorDynamic;
        screensRenderedDynamic = changedObj.screensRenderedDynamic;
        roundSecondsPerRowDynamic = changedObj.roundSecondsPerRowDynamic;
        
        mainFrameSize = changedObj.mainFrameSize;
        traceFrameSize = changedObj.traceFrameSize;
        listFrameSize = changedObj.listFrameSize;
        spectraFrameSize = changedObj.spectraFrameSize;
        
        mainFramePosition = changedObj.mainFramePosition;
        traceFramePosition = changedObj.traceFramePosition;
        listFramePosition = changedObj.listFramePosition;
        spectraFramePosition = changedObj.spectraFramePosition;
        
        overlapComposite = changedObj.overlapComposite;
        
        filterSettings = changedObj.filterSettings;
        filterBands = changedObj.filterBands;
        zoomFilterSettings = changedObj.zoomFilterSettings;
        jbases = changedObj.jbases;
        
        selectionLengthIndex = changedObj.selectionLengthIndex;
        
        selectionStart = changedObj.selectionStart;
        selectionPick = changedObj.selectionPick;
        selectionLength = changedObj.selectionLength;
        lastPageStart = changedObj.lastPageStart;
        
        sonoviewFirstStart = changedObj.sonoviewFirstStart;
        disableTraceView = changedObj.disableTraceView;
        autoOpenHypoline = changedObj.autoOpenHypoline;
        keepSelectionLength = changedObj.keepSelectionLength;
        
        attachAmplitudeInfo = changedObj.attachAmplitudeInfo;
    }
    
    /**
     * Recomputes the path from the current knowledge-base folder. load and store use whatever path
     * is set at the moment they run.
     */
    public final void updateKnowbaseFolder()
    {
        DEFAULT_CONFIGFILE = SuiteManager.INSTANCE.getKnowledgebase().folder.getAbsolutePath() + File.separator + "sonoview.xml";
    }
    
    /**
     * These private JAXB accessors expose the frame holder objects themselves as XML elements,
     * while the public Dimension and Point accessors are transient. nillable allows a null holder
     * to be written as an explicit nil element.
     */
    @XmlElement(name="mainFrameSize",required=true, nillable=true)
    private AbstractConfiguration.FrameSize getMainFrameSizeJAXB()
    {
        return mainFrameSize;
    }
    
    @XmlElement(name="traceFrameSize",required=true, nillable=true)
    private AbstractConfiguration.FrameSize getTraceFrameSizeJAXB()
    {
        return traceFrameSize;
    }
    
    @XmlElement(name="listFrameSize",required=true, nillable=true)
    private AbstractConfiguration.FrameSize getListFrameSizeJAXB()
    {
        return listFrameSize;
    }
    
    @XmlElement(name="spectraFrameSize",required=true, nillable=true)
    private AbstractConfiguration.FrameSize getSpectraFrameSizeJAXB()
    {
        return spectraFrameSize;
    }
    
    @XmlElement(name="mainFramePosition",required=true, nillable=true)
    private AbstractConfiguration.FramePosition getMainFramePositionJAXB()
    {
        return mainFramePosition;
    }
    
    @XmlElement(name="traceFramePosition",required=true, nillable=true)
    private AbstractConfiguration.FramePosition getTraceFramePositionJAXB()
    {
        return traceFramePosition;
    }
    
    @XmlElement(name="listFramePosition",required=true, nillable=true)
    private AbstractConfiguration.FramePosition getListFramePositionJAXB()
    {
        return listFramePosition;
    }
    
    @XmlElement(name="spectraFramePosition",required=true, nillable=true)
    private AbstractConfiguration.FramePosition getSpectraFramePositionJAXB()
    {
        return spectraFramePosition;
    }
    
    /**
     * Private setters that pair with the JAXB getters; unlike the public Dimension and Point
     * setters, they replace the holder object instead of changing it.
     */
    private void setMainFrameSizeJAXB(AbstractConfiguration.FrameSize p_mainFrameSize)
    {
        mainFrameSize = p_mainFrameSize;
    }
    
    private void setTraceFrameSizeJAXB(AbstractConfiguration.FrameSize p_traceFrameSize)
    {
        traceFrameSize = p_traceFrameSize;
    }
    
    private void setListFrameSizeJAXB(AbstractConfiguration.FrameSize p_listFrameSize)
    {
        listFrameSize = p_listFrameSize;
    }
    
    private void setSpectraFrameSizeJAXB(AbstractConfiguration.FrameSize p_spectraFrameSize)
    {
        spectraFrameSize = p_spectraFrameSize;
    }
    
    private void setMainFramePositionJAXB(AbstractConfiguration.FramePosition p_mainFramePosition)
    {
        mainFramePosition = p_mainFramePosition;
    }
    
    private void setTraceFramePositionJAXB(AbstractConfiguration.FramePosition p_traceFramePosition)
    {
        traceFramePosition = p_traceFramePosition;
    }
    
    private void setListFramePositionJAXB(AbstractConfiguration.FramePosition p_listFramePosition)
    {
        listFramePosition = p_listFramePosition;
    }

    private void setSpectraFramePositionJAXB(AbstractConfiguration.FramePosition p_spectraFramePosition)
    {
        spectraFramePosition = p_spectraFramePosition;
    }

    @XmlElement(required=true, nillable=false)
    public int getDisplayedRows()
    {
        return displayedRows;
    }

    public void setDisplayedRows(int displayedRows)
    {
        this.displayedRows = displayedRows;
    }

    @XmlElement(required=true, nillable=false)
    public int getPrefetchedRows()
    {
        return prefetchedRows;
    }

    public void setPrefetchedRows(int prefetchedRows)
    {
        this.prefetchedRows = prefetchedRows;
    }

    @XmlElement(required=true, nillable=false)
    public boolean getDynamicSize()
    {
        return dynamicSize;
    }

    public void setDynamicSize(boolean dynamicSize)
    {
        this.dynamicSize = dynamicSize;
    }

    @XmlElement(required=true, nillable=false)
    public boolean getShowMarkers()
    {
        return showMarkers;
    }

    public void setShowMarkers(boolean showMarkers)
    {
        this.showMarkers = showMarkers;
    }

    /**
     * Fixed row length in ms; getDynAwareMilliSecondsPerRow returns it only when dynamicSize is
     * off.
     */
    @XmlElement(required=true, nillable=false)
    public int getMilliSecondsPerRow()
    {
        return milliSecondsPerRow;
    }

    public void setMilliSecondsPerRow(int milliSecondsPerRow)
    {
        this.milliSecondsPerRow = milliSecondsPerRow;
    }
    
    @XmlElement(required=true, nillable=false)
    public float getMilliSecondsPerRowSamplingRate()
    {
        return milliSecondsPerRowSamplingRate;
    }

    public void setMilliSecondsPerRowSamplingRate(float milliSecondsPerRowSamplingRate)
    {
        this.milliSecondsPerRowSamplingRate = milliSecondsPerRowSamplingRate;
    }

    @XmlElement(required=true, nillable=false)
    public int getOverlapMilliSeconds()
    {
        return overlapMilliSeconds;
    }

    public void setOverlapMilliSeconds(int overlapMilliSeconds)
    {
        this.overlapMilliSeconds = overlapMilliSeconds;
    }

    /**
     * Reads a full configuration from DEFAULT_CONFIGFILE and copies its fields into this instance,
     * so every reference to this object sees the loaded values. Any failure, including a missing
     * file or a failed cast, is logged and leaves the current values as they were, because the
     * copy starts only after the read and cast succeed.
     */
    public void load()
    {
        SonoViewConfiguration object;
        try
        {
            object = (SonoViewConfiguration) XmlFiles.read(new File(DEFAULT_CONFIGFILE), this.getClass());
            shallowCopyFrom(object);
        }
        catch (Exception e)
        {
            Log.error(this.getClass(), "Failed to load SonoView config file, using default values", false);
            return;
        }
    }
    
    /**
     * Writes this instance to DEFAULT_CONFIGFILE. A failure is logged with its exception and not
     * rethrown, so callers get no signal.
     */
    public void store()
    {
        try
        {
            XmlFiles.write(this, new File(DEFAULT_CONFIGFILE));
        }
        catch (Exception e)
        {
            Log.error(this.getClass(), "Failed to store SonoView config file", e);
        }
    }

    /**
     * Reads through the holder; if the holder is null, this getter and its setter throw
     * NullPointerException.
     */
    @XmlTransient
    public Dimension getMainFrameSize()
    {
        return mainFrameSize.getDimension();
    }

    /**
     * Changes the existing holder in place, so any configuration that shares it through
     * shallowCopyFrom sees the new size too.
     */
    public void setMainFrameSize(Dimension mainFrameSize)
    {
        this.mainFrameSize.setDimension(mainFrameSize);
    }

    @XmlTransient
    public Dimension getTraceFrameSize()
    {
        return traceFrameSize.getDimension();
    }

    public void setTraceFrameSize(Dimension traceFrameSize)
    {
        this.traceFrameSize.setDimension(traceFrameSize);
    }
    
    public void setSpectraFrameSize(Dimension spectraFrameSize)
    {
        this.spectraFrameSize.setDimension(spectraFrameSize);
    }

    @XmlTransient
    public Dimension getListFrameSize()
    {
        return listFrameSize.getDimension();
    }

    public void setListFrameSize(Dimension listFrameSize)
    {
        this.listFrameSize.setDimension(listFrameSize);
    }
    
    @XmlTransient
    public Dimension getSpectraFrameSize()
    {
        return spectraFrameSize.getDimension();
    }
    
    @XmlTransient
    public Point getTraceFramePosition()
    {
        return traceFramePosition.getPoint();
    }
    
    /**
     * Moves the point inside the shared holder rather than replacing the holder, like the size
     * setters.
     */
    public void setTraceFramePosition(final Point traceFramePosition)
    {
        this.traceFramePosition.setPoint(traceFramePosition);
    }
    
    @XmlTransient
    public Point getListFramePosition()
    {
        return listFramePosition.getPoint();
    }
    
    public void setListFramePosition(final Point listframePosition)
    {
        this.listFramePosition.setPoint(listframePosition);
    }
    
    @XmlTransient
    public Point getSpectraFramePosition()
    {
        return spectraFramePosition.getPoint();
    }
    
    public void setSpectraFramePosition(final Point spectraFramePosition)
    {
        this.spectraFramePosition.setPoint(spectraFramePosition);
    }
    
    @XmlTransient
    public Point getMainFramePosition()
    {
        return mainFramePosition.getPoint();
    }
    
    public void setMainFramePosition(final Point p)
    {
        mainFramePosition.setPoint(p);
    }
    
    public void setOverlapComposite(final float overlapComposite)
    {
        this.overlapComposite = overlapComposite;
    }
    
    public float getOverlapComposite()
    {
        return overlapComposite;
    }
    
    /**
     * Returns the stored array itself, so a caller's writes change this configuration directly.
     */
    public int[] getFilterSettings()
    {
        return filterSettings;
    }
    
    public void setFilterSettings(int[] filterSettings)
    {
        this.filterSettings = filterSettings;
    }
    
    public float[][] getFilterBands()
    {
        return filterBands;
    }

    /**
     * Unlike the other setters, this one announces the change through the inherited
     * firePropertyChange, passing the previous and new arrays under the name filterBands. Writing
     * into the array returned by getFilterBands sends no event.
     */
    public void setFilterBands(float[][] filterBands)
    {
        float[][] oldFilterBands = this.filterBands;
        this.filterBands = filterBands;
        firePropertyChange("filterBands", oldFilterBands, filterBands);
    }
    
    public FilterType getZoomFilterSettings()
    {
        return zoomFilterSettings;
    }
    
    public void setZoomFilterSettings(final FilterType zoomFilterSettings)
    {
        this.zoomFilterSettings = zoomFilterSettings;
    }

    public boolean isShowTimeLineMarkers()
    {
        return showTimeLineMarkers;
    }

    public void setShowTimeLineMarkers(boolean showTimeLineMarkers)
    {
        this.showTimeLineMarkers = showTimeLineMarkers;
    }

    public int getJbases()
    {
        return jbases;
    }

    public void setJbases(int jbases)
    {
        this.jbases = jbases;
    }

    public boolean isTraceViewOpen()
    {
        return traceViewOpen;
    }

    @XmlElement(required=true, nillable=false)
    public void setTraceViewOpen(boolean traceViewOpen)
    {
        this.traceViewOpen = traceViewOpen;
    }

    public boolean isEventListOpen()
    {
        return eventListOpen;
    }

    @XmlElement(required=true, nillable=false)
    public void setEventListOpen(boolean eventListOpen)
    {
        this.eventListOpen = eventListOpen;
    }

    public double getOverlapMinFactorDynamic()
    {
        return overlapMinFactorDynamic;
    }

    @XmlElement(name="overlapMinFactorDynamic", required=true, nillable=false)
    public void setOverlapMinFactorDynamic(double overlapMinFactorDynamic)
    {
        this.overlapMinFactorDynamic = overlapMinFactorDynamic;
    }

    public float getScreensRenderedDynamic()
    {
        return screensRenderedDynamic;
    }
    
    @XmlElement(name="screensRenderedDynamic", required=true, nillable=false)
    public void setScreensRenderedDynamic(float screensPerFrameDynamic)
    {
        this.screensRenderedDynamic = screensPerFrameDynamic;
    }

    public int getRoundSecondsPerRowDynamic()
    {
        return roundSecondsPerRowDynamic;
    }

    @XmlElement(name="roundSecondsPerRowDynamic", required=true, nillable=false)
    public void setRoundSecondsPerRowDynamic(int roundSecondsPerRowDynamic)
    {
        this.roundSecondsPerRowDynamic = roundSecondsPerRowDynamic;
    }

    public int getMilliSecondsPerRowDynamic()
    {
        return milliSecondsPerRowDynamic;
    }
    
    @XmlElement(required=true, nillable=false)
    public int getSelectionLengthIndex()
    {
        return selectionLengthIndex;
    }

    public void setSelectionLengthIndex(int selectionLengthIndex)
    {
        this.selectionLengthIndex = selectionLengthIndex;
    }
    
    @XmlTransient
    public void setMilliSecondsPerRowDynamic(int milliSecondsPerRowDynamic)
    {
        this.milliSecondsPerRowDynamic = milliSecondsPerRowDynamic;
    }
    
    public float getMilliSecondsPerRowSamplingRateDynamic()
    {
        return milliSecondsPerRowSamplingRateDynamic;
    }
    
    @XmlTransient
    public void setMilliSecondsPerRowSamplingRateDynamic(float milliSecondsPerRowSamplingRateDynamic)
    {
        this.milliSecondsPerRowSamplingRateDynamic = milliSecondsPerRowSamplingRateDynamic;
    }
    
    public int getOverlapMilliSecondsDynamic()
    {
        return overlapMilliSecondsDynamic;
    }

    @XmlTransient
    public void setOverlapMilliSecondsDynamic(int overlapMilliSecondsDynamic)
    {
        this.overlapMilliSecondsDynamic = overlapMilliSecondsDynamic;
    }

    public int getDisplayedRowsDynamic()
    {
        return displayedRowsDynamic;
    }
    
    @XmlTransient
    public void setDisplayedRowsDynamic(int displayedRowsDynamic)
    {
        this.displayedRowsDynamic = displayedRowsDynamic;
    }
    
    /**
     * @return prefetched rows that take displayed and dynamic (if activated) into account
     */
    @XmlTransient
    public int getDynAwarePrefetchedRows()
    {
        // With dynamicSize on, the prefetch count is the dynamic displayed row count, since no
        // separate dynamic prefetch field exists. With it off, the stored prefetchedRows is used.
        if (dynamicSize)
        {
            return displayedRowsDynamic;
         }
         else
         {
             return prefetchedRows;
         }
    }
    
    @XmlTransient
    public int getDynAwareMilliSecondsPerRow()
    {
        // Same switch as the other DynAware getters: dynamicSize selects the Dynamic twin,
        // otherwise the fixed value. With the defaults both give 300000 until one of them is set.
        if (dynamicSize)
        {
            return milliSecondsPerRowDynamic;
         }
         else
         {
             return milliSecondsPerRow;
         }
    }
    
    @XmlTransient
    public int getDynAwareOverlapMilliSeconds()
    {
        if (dynamicSize)
        {
            return overlapMilliSecondsDynamic;
        }
        else
        {
            return overlapMilliSeconds;
        }
    }
    
    @XmlTransient
    public int getDynAwareDisplayedRows()
    {
        if (dynamicSize)
        {
            return displayedRowsDynamic;
        }
        else
        {
            return displayedRows;
        }
    }
    
    @XmlTransient
    public float getDynAwareMilliSecondsPerRowSamplingRate()
    {
        if (dynamicSize)
        {
            return milliSecondsPerRowSamplingRateDynamic;
        }
        else
        {
            return milliSecondsPerRowSamplingRate;
        }
    }
    
    public long getSelectionStart()
    {
        return selectionStart;
    }

    public void setSelectionStart(long selectionStart)
    {
        this.selectionStart = selectionStart;
    }
    
    public SonoViewPick getSelectionPick()
    {
        return selectionPick;
    }
    
    public void setSelectionPick(final SonoViewPick selectionPick)
    {
        this.selectionPick = selectionPick;
    }

    public long getSelectionLength()
    {
        return selectionLength;
    }

    public void setSelectionLength(long selectionLength)
    {
        this.selectionLength = selectionLength;
    }

    public long getLastPageStart()
    {
        return lastPageStart;
    }

    public void setLastPageStart(long lastPageStart)
    {
        this.lastPageStart = lastPageStart;
    }

    public boolean isSonoviewFirstStart()
    {
        return sonoviewFirstStart;
    }

    public void setSonoviewFirstStart(boolean sonoviewFirstStart)
    {
        this.sonoviewFirstStart = sonoviewFirstStart;
    }

    public void setDisableTraceView(boolean disableTraceView)
    {
        this.disableTraceView = disableTraceView;
    }
    
    public boolean isDisableTraceView()
    {
        return disableTraceView;
    }
    
    public void setKeepSelectionLength(boolean keepSelectionLength)
    {
        this.keepSelectionLength = keepSelectionLength;
    }
    
    public boolean isKeepSelectionLength()
    {
        return keepSelectionLength;
    }
    
    public boolean isAttachAmplitudeInfo()
    {
        return attachAmplitudeInfo;
    }
    
    public void setAttachAmplitudeInfo(boolean attachAmplitudeInfo)
    {
        this.attachAmplitudeInfo = attachAmplitudeInfo;
    }
    
    /**
     * Returns a two-element array of the high-pass and low-pass corners for ftype, taken from
     * columns 0 to 4 of filterBands; NONE and any unlisted type leave both NaN. A corner of 0 or
     * less becomes NaN, so with the default bands FIRST gives NaN and 1, SECOND gives 1 and 5, and
     * FIFTH gives 10 and NaN.
     */
    public float[] getFilterCorners(FilterType ftype)
    {
        float hp = Float.NaN;
        float lp = Float.NaN;
        // Each of the two rows needs at least five entries for the FIFTH case to index safely.
        float[][] bands = getFilterBands();
        switch (ftype)
        {
            case FIRST:
                hp = bands[0][0];
                lp = bands[1][0];
                break;
            case SECOND:
                hp = bands[0][1];
                lp = bands[1][1];
                break;
            case THIRD:
                hp = bands[0][2];
                lp = bands[1][2];
                break;
            case FOURTH:
                hp = bands[0][3];
                lp = bands[1][3];
                break;
            case FIFTH:
                hp = bands[0][4];
                lp = bands[1][4];
                break;
            case NONE:
            default:
        }
        // A NaN comparison is false, so an unset corner stays NaN here; only zero or negative
        // values are cleared.
        if (hp <= 0)
        {
            hp = Float.NaN;
        }
        if (lp <= 0)
        {
            lp = Float.NaN;
        }

        float[] ret = new float[2];
        ret[0] = hp;
        ret[1] = lp;
        return ret;
    }

    /**
     * Returns Filter string depending on the ftype
     * @param ftype filter type
     * @param long_mode if true, string starts with 'Filter:', otherwise 'F:'
     */
    public String getFilterString(FilterType ftype, boolean long_mode)
    {
        // Example: SECOND with the default bands yields corners 1 and 5, which in short mode
        // become F:1.0Hz - 5.0Hz.
        float[] corners = getFilterCorners(ftype);
        return getFilterString(corners[0], corners[1], long_mode);
    }

    /**
     * Makes a string from filter's hp and lp.
     * Helper of previous.
     * @param hp high-pass corner, NaN if none
     * @param lp low-pass corner, NaN if none
     * @param long_mode if true, string starts with 'Filter:', otherwise 'F:'
     */
    public static String getFilterString(float hp, float lp, boolean long_mode)
    {
        String ret = long_mode? "Filter:": "F:";
        
        // Float concatenation always prints a decimal part, so the default FIRST band gives F:LP
        // <1.0Hz, FIFTH gives F:HP >10.0Hz, and both corners NaN give F:None.
        if(Float.isNaN(hp) && Float.isNaN(lp))
        {
            ret += "None";
        }
        else if(Float.isNaN(hp))
        {
            ret += "LP <" + lp + "Hz";
        }
        else if(Float.isNaN(lp))
        {
            ret += "HP >" + hp + "Hz";
        }
        else
        {
            ret += hp + "Hz - " + lp + "Hz";
        }
        return ret;
    }
    
    public boolean isAutoOpenHypoline()
    {
        return autoOpenHypoline;
    }
    
    public void setAutoOpenHypoline(boolean autoOpenHypoline)
    {
        this.autoOpenHypoline = autoOpenHypoline;
    }
}
