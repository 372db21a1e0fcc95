/*
 * The bass shape home-screen widget's provider (the morphing shape).
 * It repaints through Widgets.updateAll as WidgetCompact does.
 */
package com.garvetec.player;

public class WidgetShape extends WidgetCompact {}
