package net.torverex.android.singlezone.library.entity;

import android.graphics.Rect;

import net.torverex.android.library.entity.MapPieceInfo;

/**
 * A map tile and the screen rect it is drawn into; the first one drawn on a level anchors the
 * other tiles of that level.
 */
public class DrawPiece {

	private MapPieceInfo mapPieceInfo;

	private Rect rect;

	public MapPieceInfo getMapPieceInfo() {
		return mapPieceInfo;
	}

	public void setMapPieceInfo(MapPieceInfo mapPieceInfo) {
		this.mapPieceInfo = mapPieceInfo;
	}

	public Rect getRect() {
		return rect;
	}

	public void setRect(Rect rect) {
		this.rect = rect;
	}
}
