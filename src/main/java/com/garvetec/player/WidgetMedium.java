/*
 * The medium home-screen widget's provider (a row, a card or a tall card with lyrics by size).
 * It repaints through Widgets.updateAll as WidgetCompact does.
 */
package com.garvetec.player;

public class WidgetMedium extends WidgetCompact {}
