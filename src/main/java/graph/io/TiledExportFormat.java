package graph.io;

import app.edit.edge.Diagram;
import app.edit.edge.Graph;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;

/**
 * Decorator format for exporting graphs as grid of tiles.
 *
 */
public class TiledExportFormat extends GraphFormat {
    /**
     * The underlying format for exporting the tiles.
     */
    private GraphFormat format;

    /**
     * The number of rows in the tile grid.
     */
    private int rowCount = 1;

    /**
     * The number of columns in the tile grid.
     */
    private int columnCount = 1;

    /**
     * The width of each tile in the grid
     */
    private int tileWidth = Integer.MAX_VALUE;

    /**
     * The height of each tile in the grid
     */
    private int tileHeight = Integer.MAX_VALUE;

    /**
     * Specifies whether tile size or number of rows/columns is used to compute the number of tiles.
     */
    private boolean tileSizeMode = false;

    /**
     * Specifies whether or not an HTML index page has to be written by exportTiles.
     * Defaults to false.
     */
    private boolean writeIndex = false;


    /**
     * Creates a decorator format for the given format that can be used for tiled export.
     *
     * @param format the graph format that shall be used for tiled export
     */
    public TiledExportFormat(GraphFormat format) {
        this.format = format;
    }


    @Override
    public String getName() {
        return format.getName();
    }


    /**
     * Specifies whether or not an HTML index page has to be written out by {@link #exportTiles(Graph, String)}.
     *
     * @param b boolean flag as explained above
     */
    public void setWriteIndex(boolean b) {
        writeIndex = b;
    }

    /**
     * @see #setWriteIndex(boolean)
     */
    public boolean isWriteIndex() {
        return writeIndex;
    }


    /**
     * Specifies the size of the tiles.
     *
     * @param tw the width of the tiles
     * @param th the height of the tiles
     */
    public void setTileSize(int tw, int th) {
        this.tileWidth = tw;
        this.tileHeight = th;
        tileSizeMode = true;
    }

    /**
     * Sets the number of rows in the tile grid.
     *
     * @param rc the number of rows
     */
    public void setRowCount(int rc) {
        this.rowCount = rc;
        tileSizeMode = false;
    }

    /**
     * Sets the number of columns in the tile grid.
     *
     * @param cc the number of columns
     */
    public void setColumnCount(int cc) {
        columnCount = cc;
        tileSizeMode = false;
    }


    @Override
    public boolean isSingleFile() {
        return false;
    }

    @Override
    public boolean supportsEdgeLabels() {
        return format.supportsEdgeLabels();
    }


    @Override
    public void exportTiles(Graph graph, String filename) throws IOException {
        URL url = graph.getUrl();
        Diagram view = (Diagram) graph.getDiagram();
        if (view == null) {
            // Tiles are taken from the current view, so a graph without a view cannot be tiled.
            throw new IllegalArgumentException("graph has no associated Graph2DView");
        }

        int x0 = view.getViewLocation().x;
        int y0 = view.getViewLocation().y;
        int w = view.getWidth();
        int h = view.getHeight();
        double zoom = view.getZoom();

        // compute the number of tiles
        if (!tileSizeMode) {
            // Integer division drops the remainder; for w=1000 and 3 columns tiles are 333 wide
            // and the last pixel column is never exported.
            tileWidth = w / columnCount;
            tileHeight = h / rowCount;
        } else {
            // Rounded up so the last, partial tile is still covered; w=1000 with tiles of 300
            // gives 4 columns.
            columnCount = (int) Math.ceil((double) w / tileWidth);
            rowCount = (int) Math.ceil((double) h / tileHeight);
        }

        // prepare view for tiled export
        view.setSize(Math.min(w, tileWidth), Math.min(h, tileHeight));

        // compute filename for tiles
        String tiledFilename = filename.substring(0, filename.lastIndexOf(format.getExtension()) - 1);

        // export tiles
        double y;
        // Positions advance in screen pixels and are divided by zoom when set, so each tile starts
        // exactly one tile size after the previous one at any zoom.
        double x = x0 * zoom;
        for (int col = 0; col < columnCount; col++) {
            // Each column restarts at the top row.
            y = y0 * zoom;
            for (int row = 0; row < rowCount; row++) {
                view.setViewPoint(x / zoom, y / zoom);
                String name = tileName(graph, format, tiledFilename, row, col);
                writeTile(graph, format, name, row, col);
                y += tileHeight;
            }
            x += tileWidth;
        }

        // restore view
        view.setSize(w, h);
        // View size and location are restored after tiling; the tile counts and sizes computed
        // above stay in the fields.
        view.setViewLocation(x0, y0);

        // restore graph
        graph.setUrl(url);

        // generate index file
        if (isWriteIndex()) {
            writeIndexHtml(rowCount, columnCount, tiledFilename, format.getExtension());
        }
    }


    /**
     * Writes the tile at row and col in the specified filename.
     *
     * @param graph    the graph that shall be exported
     * @param format   the format that shall be used for exporting
     * @param filename the filename for the tiles
     * @param row      the row of the specified tile
     * @param col      the column of the specified tile
     * @throws IOException if writing tile fails
     */
    protected void writeTile(Graph graph, GraphFormat format, String filename, int row, int col) throws IOException {
        // Each tile is exported through the wrapped format while the view shows just that tile.
        format.exportTiles(graph, filename);
    }


    /**
     * Returns a name based on row and col. This implementation returns a name
     * with trailing section '[filename][col]_[row].[extension]'.
     *
     * @param graph    the graph that shall be exported
     * @param format   the format that shall be used for exporting
     * @param filename the base filename for the tiles
     * @param row      the row of the specified tile
     * @param col      the column of the specified tile
     */
    protected String tileName(Graph graph, GraphFormat format, String filename, int row, int col) {
        // Columns and rows are numbered from 1; column 2, row 1 of "g" in png is "g2_1.png".
        return filename + (col + 1) + '_' + (row + 1) + '.' + format.getExtension();
    }

    /**
     * Generates a HTML page that display the generated tiles. The HTML page has
     * the same name as the exported graph.
     *
     * @param rows   the number of rows in the tile grid
     * @param cols   the number of columns in the tile grid
     * @param tstmp  the base filename that was used in the names of the tiles
     * @param suffix the suffix that was used for the tiles, eg. png
     * @throws IOException if writing the HTML page fails
     */
    private void writeIndexHtml(int rows,
                                int cols,
                                String tstmp,
                                String suffix)
            throws IOException {
        // compute file name
        PrintWriter out = new PrintWriter(new FileWriter(tstmp + ".html"));

        // compute 'base file name to avoid the full path to be hardcoded in the HTML file
        String baseFileName = tstmp.substring(tstmp.lastIndexOf('/') + 1);

        // write HTML contents
        out.println("<html>");
        out.println("  <head></head>");
        out.println("  <body>");
        out.println("    <table cellspacing=0 cellpadding=0 border=0>");
        for (int r = 0; r < rows; r++) {
            out.println("      <tr>");
            out.print("    ");
            for (int c = 0; c < cols; c++) {
                // Must match the pattern in tileName or the page shows broken images.
                out.println("        <td><img src=\"" + baseFileName + (c + 1) + '_' + (r + 1) + '.' + suffix + "\"></td>");
            }
            out.println("      </tr>");
        }
        out.println("    </table>");
        out.println("  </body>");
        out.println("</html>");

        // close the stream
        out.close();
    }


    @Override
    public String getExtension() {
        return format.getExtension();
    }


    @Override
    public void load(Graph graph, InputStream in) throws IOException {
        format.load(graph, in);
    }


    @Override
    public void save(Graph graph, OutputStream out) throws IOException {
        format.save(graph, out);
    }
}
