// Stand-in for the suite's shared library: base of the JAXB-stored configurations.
package edu.pritadex.commons.ui;

import java.awt.Dimension;
import java.awt.Point;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlTransient;

/** Property changes of a configuration reach its property-change listeners. */
@XmlTransient
public abstract class AbstractConfiguration extends ObservableModel {

	/** A frame's size in pixels, stored as width and height. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class FrameSize {
		private int width, height;

		public FrameSize() {
		}

		public FrameSize(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public Dimension getDimension() {
			return new Dimension(width, height);
		}

		public void setDimension(Dimension d) {
			width = d.width;
			height = d.height;
		}
	}

	/** A frame's screen position, stored as x and y. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class FramePosition {
		private int x, y;

		public FramePosition() {
		}

		public FramePosition(int x, int y) {
			this.x = x;
			this.y = y;
		}

		public Point getPoint() {
			return new Point(x, y);
		}

		public void setPoint(Point p) {
			x = p.x;
			y = p.y;
		}
	}
}
