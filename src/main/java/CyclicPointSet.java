/**
 * Polygon whose equality allows the vertex list to start at any point.
 */
public final class CyclicPointSet extends Polygon
{
    public CyclicPointSet(int xpoints[], int ypoints[], int npoints)
    {
        // The vertex count passed on is always 4, whatever npoints says, so every instance is a
        // quadrilateral.
        super(xpoints, ypoints, 4);
    }
    
    
    public final boolean matches(PointDouble p)
    {
        // Coordinates are truncated toward zero before the test, so 2.9 and -0.9 are tested as 2
        // and 0.
        return contains((int)p.x, (int)p.y);
    }


    public final boolean equals(Object o)
    {
        if (!(o instanceof CyclicPointSet)) {
            return false;
        }
        
        CyclicPointSet s = (CyclicPointSet) o;
        
        // Cheap rejections come first: equal shapes must have equal bounds and equal vertex
        // counts.
        if (!s.getBounds().sameBounds(getBounds())) {
            return false;
        }
        
        if (s.count != count) {
            return false;
        }

        // seek first
        int i;
        // Find where this polygon's first vertex sits in the other polygon; that index becomes the
        // rotation offset.
        for (i = 0; i < count; i++) {
            if (s.xs[i] == xs[0] && s.ys[i] == ys[0]) {
                break;
            }
        }
        
        if (i == count) {
            return false;               // no match
        }
            
        int k;

        // iterate forward
        for (k = 1; k < count; k++) {
            // Wraps the index once; for count 4 and i 3, k 2 gives n 5, which becomes 1.
            int n = i + k;
            if (n >= count) {
                n -= count;
            }
            
            if (s.xs[n] != xs[k] || s.ys[n] != ys[k]) {
                break;
            }
        }
            
        if (k == count) {
            return true;
        }

        // iterate reverse
        for (k = count - 1; k >= 0; k--) {
            int n = i - k;
            if (n < 0) {
                n += count;
            }

            if (s.xs[n] != xs[k] || s.ys[n] != ys[k]) {
                return false;
            }
        }
        
        return true;
    }
    
    
    public final int hashCode() {
        // Sum over all vertices, so it does not depend on where the vertex list starts or on its
        // winding.
        int hash = 0;
        for (int i = 0; i < count; i++) {
            hash += xs[i] * ys[i];
        }
        return hash;
    }


    public final String toString() {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < count; i++) {
            sb.append("  (" + xs[i] + "," + ys[i] + ")");
        }
        return new String(sb);
    }
    
    
} // end of class CyclicPointSet
