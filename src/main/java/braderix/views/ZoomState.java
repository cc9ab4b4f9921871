package braderix.views;

import java.util.Observable;

/**
 * Pan and zoom of a picture shown by ImageZoomView. Pan x and pan y are the point of the picture,
 * as a fraction of its width and height, that sits at the centre of the view; zoom 1 fits the whole
 * picture in the view. The setters only mark the state changed: observers hear of it when
 * notifyObservers is called.
 */
public class ZoomState extends Observable {
	private float mPanX;
	private float mPanY;
	private float mZoom;

	public float getPanX() {
		return mPanX;
	}

	public float getPanY() {
		return mPanY;
	}

	public float getZoom() {
		return mZoom;
	}

	public void setPanX(float panX) {
		if (panX != mPanX) {
			mPanX = panX;
			setChanged();
		}
	}

	public void setPanY(float panY) {
		if (panY != mPanY) {
			mPanY = panY;
			setChanged();
		}
	}

	public void setZoom(float zoom) {
		if (zoom != mZoom) {
			mZoom = zoom;
			setChanged();
		}
	}
}
