// Plain stand-in for androidx.core.graphics.PathParser: turns SVG path data into an
// android.graphics.Path. Written for this project from the SVG path grammar (commands
// M L H V C S Q T A Z in both cases, implicit repeated coordinates, compact numbers such as
// "1.5.5" and "-1-2", exponents); elliptical arcs become cubic Bezier curves.
package androidx.core.graphics;

import android.graphics.Path;

public final class PathParser {

    private PathParser() {
    }

    /**
     * Parses {@code pathData} into a new Path.
     *
     * @throws IllegalArgumentException on malformed data (an unknown command, a missing or
     *                                  superfluous argument, or coordinates before any command)
     */
    public static Path createPathFromPathData(String pathData) {
        if (pathData == null) {
            throw new IllegalArgumentException("pathData is null");
        }
        Path path = new Path();
        new Builder(pathData, path).run();
        return path;
    }

    /** Reads the data left to right and draws each segment with absolute coordinates. */
    private static final class Builder {
        private final String s;
        private final int n;
        private final Path path;
        private int pos;

        // Current point, start of the current subpath, and the last control point of the
        // previous segment (for the reflections of S/s and T/t).
        private float cx;
        private float cy;
        private float startX;
        private float startY;
        private float ctrlX;
        private float ctrlY;
        private char prevCmd = ' ';

        Builder(String s, Path path) {
            this.s = s;
            this.n = s.length();
            this.path = path;
        }

        void run() {
            skipSeparators();
            while (pos < n) {
                char c = s.charAt(pos);
                if (!isCommand(c)) {
                    throw error("expected a command");
                }
                pos++;
                runCommand(c);
                skipSeparators();
            }
        }

        private void runCommand(char cmd) {
            if (cmd == 'Z' || cmd == 'z') {
                path.close();
                cx = startX;
                cy = startY;
                ctrlX = cx;
                ctrlY = cy;
                prevCmd = cmd;
                skipSeparators();
                if (pos < n && !isCommand(s.charAt(pos))) {
                    throw error("closepath takes no arguments");
                }
                return;
            }
            // The first argument group is required; further groups repeat the command, except
            // that the groups after a moveto are linetos.
            boolean first = true;
            do {
                char c = cmd;
                if (!first && (cmd == 'M' || cmd == 'm')) {
                    c = cmd == 'M' ? 'L' : 'l';
                }
                segment(c);
                prevCmd = c;
                first = false;
                skipSeparators();
            } while (pos < n && startsNumber(s.charAt(pos)));
        }

        private void segment(char c) {
            boolean rel = Character.isLowerCase(c);
            float ox = rel ? cx : 0f;
            float oy = rel ? cy : 0f;
            char upper = Character.toUpperCase(c);
            switch (upper) {
                case 'M': {
                    float x = ox + number();
                    float y = oy + number();
                    path.moveTo(x, y);
                    setCurrent(x, y);
                    startX = x;
                    startY = y;
                    break;
                }
                case 'L': {
                    float x = ox + number();
                    float y = oy + number();
                    path.lineTo(x, y);
                    setCurrent(x, y);
                    break;
                }
                case 'H': {
                    float x = ox + number();
                    path.lineTo(x, cy);
                    setCurrent(x, cy);
                    break;
                }
                case 'V': {
                    float y = oy + number();
                    path.lineTo(cx, y);
                    setCurrent(cx, y);
                    break;
                }
                case 'C':
                case 'S': {
                    // S takes its first control point as the previous curve's second one mirrored.
                    float x1 = cx;
                    float y1 = cy;
                    char p = Character.toUpperCase(prevCmd);
                    if (upper == 'C') {
                        x1 = ox + number();
                        y1 = oy + number();
                    } else if (p == 'C' || p == 'S') {
                        x1 = 2 * cx - ctrlX;
                        y1 = 2 * cy - ctrlY;
                    }
                    float x2 = ox + number();
                    float y2 = oy + number();
                    float x = ox + number();
                    float y = oy + number();
                    path.cubicTo(x1, y1, x2, y2, x, y);
                    cx = x;
                    cy = y;
                    ctrlX = x2;
                    ctrlY = y2;
                    break;
                }
                case 'Q':
                case 'T': {
                    // T mirrors the previous quadratic's control point in the same way.
                    float x1 = cx;
                    float y1 = cy;
                    char p = Character.toUpperCase(prevCmd);
                    if (upper == 'Q') {
                        x1 = ox + number();
                        y1 = oy + number();
                    } else if (p == 'Q' || p == 'T') {
                        x1 = 2 * cx - ctrlX;
                        y1 = 2 * cy - ctrlY;
                    }
                    float x = ox + number();
                    float y = oy + number();
                    path.quadTo(x1, y1, x, y);
                    cx = x;
                    cy = y;
                    ctrlX = x1;
                    ctrlY = y1;
                    break;
                }
                case 'A': {
                    float rx = number();
                    float ry = number();
                    float rotation = number();
                    boolean largeArc = flag();
                    boolean sweep = flag();
                    float x = ox + number();
                    float y = oy + number();
                    arc(cx, cy, rx, ry, rotation, largeArc, sweep, x, y);
                    setCurrent(x, y);
                    break;
                }
                default:
                    throw error("unknown command '" + c + "'");
            }
        }

        private void setCurrent(float x, float y) {
            cx = x;
            cy = y;
            ctrlX = x;
            ctrlY = y;
        }

        /**
         * Draws the SVG elliptical arc from (x1, y1) to (x2, y2) as cubic curves: the endpoint
         * form is turned into a centre, start angle and sweep, the sweep is cut into pieces of at
         * most 90 degrees, and each piece becomes one cubic with handles 4/3 tan(piece / 4) long.
         */
        private void arc(double x1, double y1, double rx, double ry, double rotationDeg,
                         boolean largeArc, boolean sweep, double x2, double y2) {
            if (x1 == x2 && y1 == y2) {
                // Same end points: the arc is omitted.
                return;
            }
            rx = Math.abs(rx);
            ry = Math.abs(ry);
            if (rx == 0 || ry == 0) {
                path.lineTo((float) x2, (float) y2);
                return;
            }
            double phi = Math.toRadians(rotationDeg % 360.0);
            double cos = Math.cos(phi);
            double sin = Math.sin(phi);
            // Half the chord, in the ellipse's own (unrotated) frame.
            double hx = (x1 - x2) / 2.0;
            double hy = (y1 - y2) / 2.0;
            double x1p = cos * hx + sin * hy;
            double y1p = -sin * hx + cos * hy;
            // Radii too small to reach the end point are scaled up just enough.
            double lambda = (x1p * x1p) / (rx * rx) + (y1p * y1p) / (ry * ry);
            if (lambda > 1) {
                double k = Math.sqrt(lambda);
                rx *= k;
                ry *= k;
            }
            double rx2 = rx * rx;
            double ry2 = ry * ry;
            double num = rx2 * ry2 - rx2 * y1p * y1p - ry2 * x1p * x1p;
            double den = rx2 * y1p * y1p + ry2 * x1p * x1p;
            double coef = den == 0 ? 0 : Math.sqrt(Math.max(0, num / den));
            if (largeArc == sweep) {
                coef = -coef;
            }
            double cxp = coef * rx * y1p / ry;
            double cyp = -coef * ry * x1p / rx;
            double centerX = cos * cxp - sin * cyp + (x1 + x2) / 2.0;
            double centerY = sin * cxp + cos * cyp + (y1 + y2) / 2.0;

            // Start angle and signed sweep on the unit circle.
            double ux = (x1p - cxp) / rx;
            double uy = (y1p - cyp) / ry;
            double vx = (-x1p - cxp) / rx;
            double vy = (-y1p - cyp) / ry;
            double theta = Math.atan2(uy, ux);
            double delta = Math.atan2(ux * vy - uy * vx, ux * vx + uy * vy);
            if (sweep && delta < 0) {
                delta += 2 * Math.PI;
            } else if (!sweep && delta > 0) {
                delta -= 2 * Math.PI;
            }

            int pieces = Math.max(1, (int) Math.ceil(Math.abs(delta) / (Math.PI / 2) - 1e-9));
            double step = delta / pieces;
            double t = 4.0 / 3.0 * Math.tan(step / 4.0);
            double a = theta;
            double cosA = Math.cos(a);
            double sinA = Math.sin(a);
            double px = x1;
            double py = y1;
            for (int i = 0; i < pieces; i++) {
                double b = a + step;
                double cosB = Math.cos(b);
                double sinB = Math.sin(b);
                // Derivative of the ellipse point at a and at b.
                double dax = -rx * sinA * cos - ry * cosA * sin;
                double day = -rx * sinA * sin + ry * cosA * cos;
                double dbx = -rx * sinB * cos - ry * cosB * sin;
                double dby = -rx * sinB * sin + ry * cosB * cos;
                double qx;
                double qy;
                if (i == pieces - 1) {
                    // The last piece ends exactly on the given end point.
                    qx = x2;
                    qy = y2;
                } else {
                    qx = centerX + rx * cosB * cos - ry * sinB * sin;
                    qy = centerY + rx * cosB * sin + ry * sinB * cos;
                }
                path.cubicTo(
                        (float) (px + t * dax), (float) (py + t * day),
                        (float) (qx - t * dbx), (float) (qy - t * dby),
                        (float) qx, (float) qy);
                px = qx;
                py = qy;
                a = b;
                cosA = cosB;
                sinA = sinB;
            }
        }

        /** Reads one number, after optional separators. */
        private float number() {
            skipSeparators();
            if (pos >= n) {
                throw error("missing number");
            }
            int begin = pos;
            int i = pos;
            char c = s.charAt(i);
            if (c == '+' || c == '-') {
                i++;
            }
            int digits = 0;
            while (i < n && isDigit(s.charAt(i))) {
                i++;
                digits++;
            }
            // A second '.' starts the next number, so "1.5.5" is 1.5 then .5.
            if (i < n && s.charAt(i) == '.') {
                i++;
                while (i < n && isDigit(s.charAt(i))) {
                    i++;
                    digits++;
                }
            }
            if (digits == 0) {
                throw error("missing number");
            }
            // The exponent belongs to the number only when digits follow the 'e' and its sign.
            if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
                int j = i + 1;
                if (j < n && (s.charAt(j) == '+' || s.charAt(j) == '-')) {
                    j++;
                }
                if (j < n && isDigit(s.charAt(j))) {
                    while (j < n && isDigit(s.charAt(j))) {
                        j++;
                    }
                    i = j;
                }
            }
            pos = i;
            return Float.parseFloat(s.substring(begin, i));
        }

        /** Reads an arc flag: a single '0' or '1', which needs no separator after it. */
        private boolean flag() {
            skipSeparators();
            if (pos >= n) {
                throw error("missing arc flag");
            }
            char c = s.charAt(pos);
            if (c != '0' && c != '1') {
                throw error("arc flag must be 0 or 1");
            }
            pos++;
            return c == '1';
        }

        private void skipSeparators() {
            while (pos < n) {
                char c = s.charAt(pos);
                if (c == ' ' || c == ',' || c == '\t' || c == '\n' || c == '\r' || c == '\f') {
                    pos++;
                } else {
                    break;
                }
            }
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException(what + " at index " + pos + " of path data");
        }

        private static boolean startsNumber(char c) {
            return isDigit(c) || c == '.' || c == '-' || c == '+';
        }

        private static boolean isDigit(char c) {
            return c >= '0' && c <= '9';
        }

        private static boolean isCommand(char c) {
            switch (c) {
                case 'M': case 'm': case 'L': case 'l': case 'H': case 'h': case 'V': case 'v':
                case 'C': case 'c': case 'S': case 's': case 'Q': case 'q': case 'T': case 't':
                case 'A': case 'a': case 'Z': case 'z':
                    return true;
                default:
                    return false;
            }
        }
    }
}
