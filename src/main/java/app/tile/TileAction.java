package app.tile;

import eu.belnevik.circletoshare.tile.CaptureTileService;

/**
 * Posts work back to the tile service. Action 0 runs a capture, and any other value runs a
 * refresh.
 */
public final class TileAction implements Runnable {
    public final int action;
    public final CaptureTileService service;

    public TileAction(CaptureTileService captureTileService, int i) {
        this.action = i;
        this.service = captureTileService;
    }

    @Override
    public final void run() {
        int i = this.action;
        CaptureTileService captureTileService = this.service;
        switch (i) {
            case 0:
                CaptureTileService.runCapture(captureTileService);
                break;
            default:
                CaptureTileService.runRefresh(captureTileService);
                break;
        }
    }
}
