/*
 * The large home-screen widget's provider (cover, controls, progress and lyrics).
 * It repaints through Widgets.updateAll as WidgetCompact does.
 */
package com.garvetec.player;

public class WidgetLarge extends WidgetCompact {}
