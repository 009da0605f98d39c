/*
 * Converts between model coordinates and zoomed display coordinates. Transform methods multiply by
 * the scale, and inverse methods multiply by its stored reciprocal. The single-argument methods
 * write into one reused Rectangle or Point, so each call overwrites the previous result; the
 * overloads given newInstance true return a copy instead.
 */
package com.pelvonia.asteria.flowbuilder2.core;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * 拡大縮小表示率をセットすれば表示用の座標計算を支援するクラス。
 */
public class Scale
{
	private double _scale = 1.0;
	private double _inverse = 1.0;
	private Rectangle _rect = new Rectangle();
	private Point _point = new Point();

	public void setScale(double scale)
	{
		_scale = scale;
		// The reciprocal is stored so that inverse conversions multiply instead of divide; e.g. a
		// scale of 0.5 stores 2.0.
		_inverse = 1.0 / scale;
	}

	public double getScale()
	{
		return _scale;
	}

	public double getInverse()
	{
		return _inverse;
	}

	//========================================================================

	/**
	 * 実座標枠の長方形から、表示用長方形のインスタンスを返す。
	 * 戻値は共有インスタンスなので、保持して利用してはいけない。
	 */
	public Rectangle transformRect(Rectangle r)
	{
		// Casting truncates toward zero, so a round trip can drift: x 5 at scale 0.5 becomes 2,
		// and inverting 2 gives 4.
		_rect.x = (int)(r.x * _scale);
		_rect.y = (int)(r.y * _scale);
		_rect.height = (int)(r.height * _scale);
		_rect.width = (int)(r.width * _scale);
		return _rect;
	}

	/**
	 * 実座標枠の長方形から、表示用長方形のインスタンスを返す。
	 */
	public Rectangle transformRect(Rectangle r, boolean newInstance)
	{
		Rectangle ret = transformRect(r);
		return newInstance? new Rectangle(ret): ret;
	}

	/**
	 * 表示座標枠の長方形から、実用長方形のインスタンスを返す。
	 * 戻値は共有インスタンスなので、保持して利用してはいけない。
	 */
	public Rectangle inverseRect(Rectangle r)
	{
		// Writes into the same _rect as transformRect, so a result from either method is replaced
		// by the next call to either.
		_rect.x = (int)(r.x * _inverse);
		_rect.y = (int)(r.y * _inverse);
		_rect.height = (int)(r.height * _inverse);
		_rect.width = (int)(r.width * _inverse);
		return _rect;
	}

	/**
	 * 表示座標枠の長方形から、実用長方形のインスタンスを返す。
	 */
	public Rectangle inverseRect(Rectangle r, boolean newInstance)
	{
		Rectangle ret = inverseRect(r);
		return newInstance? new Rectangle(ret): ret;
	}

	/**
	 * 実用座標枠の点から、表示用点のインスタンスを返す。
	 * 戻値は共有インスタンスなので、保持して利用してはいけない。
	 */
	public Point transformPoint(Point p)
	{
		_point.x = (int)(p.x * _scale);
		_point.y = (int)(p.y * _scale);
		return _point;
	}

	/**
	 * 実用座標枠の点から、表示用点のインスタンスを返す。
	 */
	public Point transformPoint(Point p, boolean newInstance)
	{
		Point ret = transformPoint(p);
		return newInstance? new Point(ret): ret;
	}

	/**
	 * 表示座標枠の点から、実用点のインスタンスを返す。
	 * 戻値は共有インスタンスなので、保持して利用してはいけない。
	 */
	public Point inversePoint(Point p)
	{
		_point.x = (int)(p.x * _inverse);
		_point.y = (int)(p.y * _inverse);
		return _point;
	}

	/**
	 * 表示座標枠の点から、実用点のインスタンスを返す。
	 */
	public Point inversePoint(Point p, boolean newInstance)
	{
		Point ret = inversePoint(p);
		return newInstance? new Point(ret): ret;
	}
}
