/*
 * Draws a small SVG subset into a recorded Picture. parse pulls start tags in document order, and
 * the svg tag sets a scale and a translate on the recording canvas. Every other tag is turned into
 * a Path by shape and a Paint by fill, then drawn under that transform. Tags that shape does not
 * know, and fills of none, draw nothing. Any exception from XML, number or colour parsing is
 * rethrown wrapped in SvgParseException.
 */
package com.syvilor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

/**
 * Renders an SVG document (path, rect, circle, ellipse, polygon, polyline, line; fill colours)
 * into a Picture of the target size, scaling the viewBox (or width/height) to fill it.
 */
public class SvgParser {

    public static PictureHolder parse(InputStream svg, int targetW, int targetH) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(svg, null);
            Picture picture = new Picture();
            Canvas canvas = picture.beginRecording(targetW, targetH);
            // The returned bounds are always the target rectangle, whatever the viewBox says.
            RectF bounds = new RectF(0, 0, targetW, targetH);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("svg")) {
                    float[] box = viewBox(parser);
                    // A zero or negative box width or height skips the transform, so it never
                    // scales by infinity or by a negative factor. For viewBox "10 10 20 20" and a
                    // 40x40 target, the scale is 2 and the translate, applied in viewBox units,
                    // puts (10, 10) at the canvas origin.
                    if (box != null && box[2] > 0 && box[3] > 0) {
                        canvas.scale(targetW / box[2], targetH / box[3]);
                        canvas.translate(-box[0], -box[1]);
                    }
                    continue;
                }
                Path path = shape(parser, name);
                Paint paint = fill(parser);
                if (path != null && paint != null) {
                    canvas.drawPath(path, paint);
                }
            }
            // Closes the recording so the Picture holds every drawPath call made above.
            picture.endRecording();
            return new PictureHolder(picture, bounds);
        } catch (Exception e) {
            throw new SvgParseException(e);
        }
    }

    private static float[] viewBox(XmlPullParser parser) {
        String vb = parser.getAttributeValue(null, "viewBox");
        if (vb != null) {
            // Splits on runs of whitespace and commas after trimming, so "0,0, 24 24" gives four
            // numbers. Fewer than four parts throws, and parse wraps that exception.
            String[] parts = vb.trim().split("[\\s,]+");
            return new float[]{Float.parseFloat(parts[0]), Float.parseFloat(parts[1]),
                    Float.parseFloat(parts[2]), Float.parseFloat(parts[3])};
        }
        String w = parser.getAttributeValue(null, "width"), h = parser.getAttributeValue(null, "height");
        if (w != null && h != null) {
            // Without a viewBox the box starts at the origin and number strips the unit, so width
            // "48px" and height "32px" give 0 0 48 32.
            return new float[]{0, 0, number(w), number(h)};
        }
        return null;
    }

    private static Path shape(XmlPullParser parser, String name) {
        Path path = new Path();
        switch (name) {
            case "path":
                SvgPathParser.parsePath(parser.getAttributeValue(null, "d"), path);
                return path;
            case "rect": {
                float x = attr(parser, "x"), y = attr(parser, "y");
                float rx = attr(parser, "rx"), ry = attr(parser, "ry");
                // A single corner radius is used on both axes: rx 4 alone gives 4 and 4. With
                // neither set, both stay 0 and the corners are square.
                if (ry == 0) ry = rx;
                if (rx == 0) rx = ry;
                path.addRoundRect(new RectF(x, y, x + attr(parser, "width"), y + attr(parser, "height")),
                        rx, ry, Path.Direction.CW);
                return path;
            }
            case "circle":
                path.addCircle(attr(parser, "cx"), attr(parser, "cy"), attr(parser, "r"), Path.Direction.CW);
                return path;
            case "ellipse": {
                float cx = attr(parser, "cx"), cy = attr(parser, "cy");
                float rx = attr(parser, "rx"), ry = attr(parser, "ry");
                // The oval's bounds run from centre minus radius to centre plus radius, so cx 10
                // with rx 4 spans 6 to 14.
                path.addOval(new RectF(cx - rx, cy - ry, cx + rx, cy + ry), Path.Direction.CW);
                return path;
            }
            case "line":
                path.moveTo(attr(parser, "x1"), attr(parser, "y1"));
                path.lineTo(attr(parser, "x2"), attr(parser, "y2"));
                return path;
            case "polygon":
            case "polyline": {
                String[] nums = parser.getAttributeValue(null, "points").trim().split("[\\s,]+");
                // Coordinates are taken in pairs: the first pair becomes moveTo and the rest
                // become lineTo. An odd count leaves the last number unread, so "0,0 10,0 10"
                // yields two points.
                for (int i = 0; i + 1 < nums.length; i += 2) {
                    float x = Float.parseFloat(nums[i]), y = Float.parseFloat(nums[i + 1]);
                    if (i == 0) path.moveTo(x, y);
                    else path.lineTo(x, y);
                }
                // Only polygon is closed back to its first point; polyline stays open.
                if (name.equals("polygon")) path.close();
                return path;
            }
        }
        return null;
    }

    /** The fill attribute or style entry; black when unset, no paint for "none". */
    private static Paint fill(XmlPullParser parser) {
        String fill = parser.getAttributeValue(null, "fill");
        String style = parser.getAttributeValue(null, "style");
        if (style != null) {
            // A fill entry in style replaces the fill attribute, and a later entry replaces an
            // earlier one. kv.length == 2 passes over entries without exactly one colon, such as
            // the empty entry after a trailing semicolon.
            for (String entry : style.split(";")) {
                String[] kv = entry.split(":");
                if (kv.length == 2 && kv[0].trim().equals("fill")) fill = kv[1].trim();
            }
        }
        if ("none".equals(fill)) {
            return null;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        // Color.parseColor takes #RRGGBB, #AARRGGBB and named colours, and throws
        // IllegalArgumentException for anything else, which parse wraps.
        paint.setColor(fill == null ? Color.BLACK : Color.parseColor(fill));
        return paint;
    }

    private static float attr(XmlPullParser parser, String name) {
        String v = parser.getAttributeValue(null, name);
        // A missing attribute counts as 0, so a circle without r gets radius 0.
        return v == null ? 0 : number(v);
    }

    private static float number(String v) {
        // Strips a trailing run of lowercase letters or percent signs before parsing, so "12px"
        // and "50%" give 12 and 50. An uppercase unit stays and makes the parse throw.
        return Float.parseFloat(v.replaceAll("[a-z%]+$", ""));
    }
}
