/*
 * The lyrics home-screen widget's provider (the lines around the current one).
 * It repaints through Widgets.updateAll as WidgetCompact does.
 */
package com.garvetec.player;

public class WidgetLyrics extends WidgetCompact {}
