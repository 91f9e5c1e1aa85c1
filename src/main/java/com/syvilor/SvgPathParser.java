/*
 * Turns an SVG path data string into calls on an android.graphics.Path, walking the string once
 * with a PathTokenizer. Each step reads a command letter, or reuses the previous one when a number
 * comes first, then takes that command's operands through nextFloat. The current point, the last
 * cubic control point, the subpath start and the previous command carry across steps. This lets
 * relative coordinates, implicit repeats, smooth curves and closepath resolve against earlier
 * segments. M, L, H, V, C, S, Z and A are handled in both cases; A reads its operands and moves
 * the current point without adding a segment.
 */
package com.syvilor;

import android.graphics.Path;

public class SvgPathParser {

    /**
     * Appends to the given Path rather than resetting it. Parsing stops when the tokenizer
     * position reaches the end of the string.
     */
    public static void parsePath(String s, Path p) {
        final int n = s.length();
        final PathTokenizer tok = new PathTokenizer(s, 0);

        tok.skipSeparators();

        // Current point in absolute coordinates; relative commands add their operands to it.
        float lastX = 0;
        float lastY = 0;
        // Second control point of the last cubic, used by S to mirror the next first control
        // point; after any non-curve command it is reset to the current point.
        float lastX1 = 0;
        float lastY1 = 0;

        // Where the current subpath began, so Z can return the current point there.
        float subPathStartX = 0;
        float subPathStartY = 0;

        // Zero until the first command letter is read; it lets bare numbers continue the previous
        // command.
        char prevCmd = 0;

        while (tok.position < n) {

            // A letter is consumed here and becomes prevCmd. A number is left in place so the
            // operand reads below start from it.
            char cmd = s.charAt(tok.position);

            switch (cmd) {
                case '-':
                case '+':
                case '.':
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':

                    // A number with no command letter repeats the previous command. After M or m
                    // the pairs become L or l, because 'M' - 1 is 'L' in char arithmetic. C/c, L/l,
                    // H/h, V/v, S/s and A/a repeat as they are.
                    switch (prevCmd) {
                        case 'm':
                        case 'M':
                            cmd = (char) (prevCmd - 1);
                            break;
                        case 'c':
                        case 'C':
                            cmd = prevCmd;
                            break;
                        case 'l':
                        case 'L':
                        case 'h':
                        case 'H':
                        case 'v':
                        case 'V':
                        case 's':
                        case 'S':
                        case 'a':
                        case 'A':
                            cmd = prevCmd;
                            break;
                        default:
                            tok.advance();
                            prevCmd = cmd;
                    }
                    break;
                default:
                    tok.advance();
                    prevCmd = cmd;
            }

            // Set only by C and S, so the control-point reset below skips those two commands.
            boolean wasCurve = false;

            switch (cmd) {
                case 'M':
                case 'm': {
                    final float x = tok.nextFloat();
                    final float y = tok.nextFloat();

                    // A relative move shifts the current point, and the new subpath starts at
                    // the point it reaches.
                    if (cmd == 'm') {
                        p.rMoveTo(x, y);
                        lastX += x;
                        lastY += y;
                        subPathStartX = lastX;
                        subPathStartY = lastY;
                    } else {
                        p.moveTo(x, y);
                        lastX = x;
                        lastY = y;
                        subPathStartX = x;
                        subPathStartY = y;
                    }
                    break;
                }
                case 'C':
                case 'c': {
                    wasCurve = true;

                    final float x1 = tok.nextFloat();
                    final float y1 = tok.nextFloat();
                    final float x2 = tok.nextFloat();
                    final float y2 = tok.nextFloat();
                    final float x = tok.nextFloat();
                    final float y = tok.nextFloat();
                    // Relative curve: every point is offset from the current point at the start of
                    // the segment. With lastX 5 and x2 3, the stored control lastX1 becomes 8.
                    if (cmd == 'c') {
                        p.cubicTo(lastX + x1, lastY + y1,
                                lastX + x2, lastY + y2,
                                lastX + x, lastY + y);
                        lastX1 = lastX + x2;
                        lastY1 = lastY + y2;
                        lastX += x;
                        lastY += y;
                    } else {
                        p.cubicTo(x1, y1, x2, y2, x, y);
                        lastX1 = x2;
                        lastY1 = y2;
                        lastX = x;
                        lastY = y;
                    }
                    break;
                }
                case 'L':
                case 'l': {
                    final float x = tok.nextFloat();
                    final float y = tok.nextFloat();
                    if (cmd == 'l') {
                        p.rLineTo(x, y);
                        lastX += x;
                        lastY += y;
                    } else {
                        p.lineTo(x, y);
                        lastX = x;
                        lastY = y;
                    }
                    break;
                }
                case 'V':
                case 'v': {
                    final float y = tok.nextFloat();
                    if (cmd == 'v') {
                        p.rLineTo(0, y);
                        lastY += y;
                    } else {
                        // Absolute V keeps the current x, so it draws a vertical line to the new
                        // y.
                        p.lineTo(lastX, y);
                        lastY = y;
                    }
                    break;
                }
                case 'H':
                case 'h': {
                    final float x = tok.nextFloat();
                    if (cmd == 'h') {
                        p.rLineTo(x, 0);
                        lastX += x;
                    } else {
                        // Absolute H keeps the current y, so it draws a horizontal line to the new
                        // x.
                        p.lineTo(x, lastY);
                        lastX = x;
                    }
                    break;
                }
                case 'Z':
                case 'z': {
                    p.close();
                    lastX = subPathStartX;
                    lastX1 = subPathStartX;
                    lastY = subPathStartY;
                    lastY1 = subPathStartY;
                    // After close, an explicit move to the subpath start makes later relative
                    // commands begin there. The control point is also reset, so a following S has
                    // nothing to mirror.
                    p.moveTo(subPathStartX, subPathStartY);
                    break;
                }
                case 'S':
                case 's': {
                    wasCurve = true;

                    // The first control point is the reflection of the last one through the
                    // current point. With lastX 10 and lastX1 4, x1 = 2 × 10 − 4 = 16; after a
                    // line, lastX1 equals lastX, so x1 is the current point itself.
                    float x1 = 2.0F * lastX - lastX1;
                    float y1 = 2.0F * lastY - lastY1;

                    float x2 = tok.nextFloat();
                    float y2 = tok.nextFloat();
                    float x = tok.nextFloat();
                    float y = tok.nextFloat();

                    // Only the second control point and the end point are offset in relative form;
                    // x1 and y1 are already absolute.
                    if (cmd == 's') {
                        x2 += lastX;
                        x += lastX;
                        y2 += lastY;
                        y += lastY;
                    }

                    p.cubicTo(x1, y1, x2, y2, x, y);

                    lastX1 = x2;
                    lastY1 = y2;
                    lastX = x;
                    lastY = y;
                    break;
                }
                case 'A':
                case 'a': {
                    float rx = tok.nextFloat();
                    float ry = tok.nextFloat();
                    float theta = tok.nextFloat();
                    // The flags are read as numbers and truncated to int, so 1.0 becomes 1 and 0.5
                    // becomes 0.
                    int largeArc = ((int) tok.nextFloat());
                    int sweepArc = ((int) tok.nextFloat());
                    float x1 = tok.nextFloat();
                    float y1 = tok.nextFloat();

                    // All seven arc operands are consumed before this call, so the next command
                    // starts at the right place in the string.
                    arcTo(p, lastX, lastY, x1, y1, rx, ry, theta, largeArc, sweepArc);
                    lastX = x1;
                    lastY = y1;
                    break;
                }
            }

            // Without this reset, an S following a line or move would mirror a control point from
            // an older curve.
            if (!wasCurve) {
                lastX1 = lastX;
                lastY1 = lastY;
            }

            // Skips separators after the operands, so the next iteration starts on a command
            // letter or a number.
            tok.skipSeparators();
        }
    }

    private static void arcTo(Path p, float fromX, float fromY, float toX, float toY, float rx, float ry, float theta, int largeArc, int sweepArc) {
        // Arc segments are not drawn.
    }
}
