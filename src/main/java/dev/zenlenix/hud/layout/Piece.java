package dev.zenlenix.hud.layout;

/** A run of glyphs, and how it is drawn. */
public record Piece(Look look, String text) {}
