/*
 * Holds the SonoView detector settings (inspector window bounds, pattern path, trace id override,
 * a trigger flag and three detector parameters) and persists them as XML in the knowledgebase
 * folder. The file path is computed from the suite's knowledgebase when the object is built, and
 * updateKnowbaseFolder recomputes it, so it should run before load or store once the knowledgebase
 * may have changed. load reads a fresh instance from that file and copies its fields into this one
 * through shallowCopyFrom, while store writes this instance back. Failures in either direction are
 * logged and swallowed, leaving the in-memory values as they were.
 */
package edu.pritadex.sonoview;

import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.commons.ui.AbstractConfiguration;
import edu.pritadex.commons.util.Persistable;
import edu.pritadex.commons.util.XmlFiles;
import edu.pritadex.commons.util.Log;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;

/**
 * SonoDetConfiguration is the class that stores the
 * configuration parameters for the SonoView based
 * detectors.
 */
@XmlRootElement(name = "SonoDet")
public final class SonoDetConfiguration extends AbstractConfiguration
	implements Persistable {

	private static final long serialVersionUID = 9198140437795823976L;
	
	/**
	 * Built from the knowledgebase folder at construction, so a folder of /data/kb gives
	 * /data/kb/sonodet.xml; marked transient so the path itself is never written into the XML.
	 */
	@XmlTransient
	public String DEFAULT_CONFIGFILE =
		SuiteManager.INSTANCE.getKnowledgebase().
		folder.
		getAbsolutePath() + File.separator + "sonodet.xml";
	
	public SonoDetConfiguration() {
	}
	
	/**
	 * Uses the same field copy as load, so the new object shares the master's frame size and
	 * position objects.
	 */
	public SonoDetConfiguration(final SonoDetConfiguration master) {
		shallowCopyFrom(master);
	}
	
	/**
	 * Copies references, not contents: the FrameSize and FramePosition objects become shared, so a
	 * later setInspectorFrameSize or setInspectorFramePosition on either instance changes both.
	 * DEFAULT_CONFIGFILE is deliberately left out, so the copy keeps its own path.
	 */
	private final void shallowCopyFrom(final SonoDetConfiguration master) {
		this.inspectorFrameSize		   = master.inspectorFrameSize;
		this.inspectorFramePosition    = master.inspectorFramePosition;
		this.inspectorLastPatternPath  = master.inspectorLastPatternPath;
		this.inspectorTraceIdOverride  = master.inspectorTraceIdOverride;
		this.inspectorKeepTriggerFunction = master.inspectorKeepTriggerFunction;
		this.contourParameter = master.contourParameter;
		this.onsetParameter = master.onsetParameter;
		this.jeexpParameter = master.jeexpParameter;
	}
	
	/**
	 * Any exception, including a missing file or a null read result reaching shallowCopyFrom, is
	 * caught, so the defaults or previously loaded values stay in place.
	 */
	public final void load() {
		try {
			SonoDetConfiguration configuration = 
				(SonoDetConfiguration) XmlFiles.read(new File(DEFAULT_CONFIGFILE), getClass());
			shallowCopyFrom(configuration);
		} catch (Exception e) {
			Log.warn(getClass(), 
					"Failed to load SonoDet config file, using default values",
					false);
		}
	}

	/**
	 * Errors are logged with the exception and not rethrown, so callers cannot tell whether the
	 * write succeeded.
	 */
	public final void store() {
		try {
			XmlFiles.write(this, new File(DEFAULT_CONFIGFILE));
		} catch (Exception e) {
			Log.error(getClass(), "Failed to store SonoDet config file", e);
		}
	}
	
	/**
	 * Needed because the field is fixed at construction; call it before load or store once the
	 * knowledgebase may point elsewhere.
	 */
	public final void updateKnowbaseFolder() {
		this.DEFAULT_CONFIGFILE =
			SuiteManager.INSTANCE.getKnowledgebase().
			folder.
			getAbsolutePath() + File.separator + "sonodet.xml";
	}
	
	/**
	 * Dimensions of inspector frame.
	 */
	private FrameSize inspectorFrameSize = new FrameSize(800, 600);
	/**
	 * These private accessors are what JAXB maps to the XML elements, while the public Dimension
	 * and Point accessors are excluded as transient.
	 */
	@XmlElement(name = "inspectorFrameSize", required = true, nillable = true)
	private final FrameSize getInspectorFrameSizeJAXB() {
		return inspectorFrameSize;
	}
	
	@XmlElement(name = "inspectorFramePosition", required = true, nillable = true)
	private final FramePosition getInspectorFramePositionJAXB() {
		return inspectorFramePosition;
	}
	
	private void setInspectorFrameSizeJAXB(FrameSize frameSize) {
		this.inspectorFrameSize = frameSize;
	}
	
	private void setInspectorFramePositionJAXB(FramePosition framePosition) {
		this.inspectorFramePosition = framePosition;
	}
	
	@XmlTransient
	public final Dimension getInspectorFrameSize() {
		return inspectorFrameSize.getDimension();
	}
	/**
	 * Mutates the existing FrameSize in place rather than replacing it, which matters because
	 * copies made by shallowCopyFrom share that object.
	 */
	public final void setInspectorFrameSize(Dimension size) {
		inspectorFrameSize.setDimension(size);
	}
	
	/**
	 * Position of inspector frame.
	 */
	private FramePosition inspectorFramePosition = new FramePosition(30, 30);
	@XmlTransient
	public final Point getInspectorFramePosition() {
		return inspectorFramePosition.getPoint();
	}
	/**
	 * Same in-place update as the size setter, so shared copies see the new position too.
	 */
	public final void setInspectorFramePosition(Point position) {
		inspectorFramePosition.setPoint(position);
	}
	
	/**
	 * Last pattern path used by the inspector.
	 */
	private String inspectorLastPatternPath = "";
	public final String getInspectorLastPatternPath() {
		return inspectorLastPatternPath;
	}
	public final void setInspectorLastPatternPath(String path) {
		inspectorLastPatternPath = path;
	}
	
	/**
	 * Trace id override of the inspector.
	 */
	private String inspectorTraceIdOverride = "";
	public final String getInspectorTraceIdOverride() {
		return inspectorTraceIdOverride;
	}
	public final void setInspectorTraceIdOverride(String value) {
		inspectorTraceIdOverride = value;
	}
	
	private boolean inspectorKeepTriggerFunction = false;
	public final boolean isInspectorKeepTriggerFunction() {
		return inspectorKeepTriggerFunction;
	}
	public final void setInspectorKeepTriggerFunction(final boolean newValue) {
		inspectorKeepTriggerFunction = newValue;
	}
	
	// contour parameter
	
	private int contourParameter = 4;
	public final int getContourParameter() {
		return contourParameter;
	}
	public final void setContourParameter(final int newValue) {
		contourParameter = newValue;
	}
	
	// onset parameter
	
	private boolean onsetParameter = true;
	public final boolean isOnsetParameter() {
		return onsetParameter;
	}
	public final void setOnsetParameter(final boolean newValue) {
		onsetParameter = newValue;
	}
	
	// jeexp parameter
	
	private boolean jeexpParameter = true;
	public final boolean isJeexpParameter() {
		return jeexpParameter;
	}
	public final void setJeexpParameter(final boolean newValue) {
		jeexpParameter = newValue;
	}
}
