/*
 * A Runnable that performs one tile service step when run. Action 0 starts a capture through
 * CaptureTileService.runCapture, and any other value calls runRefresh, so the service can queue
 * either step as a task.
 */
package app.tile;

import eu.belnevik.circletoshare.tile.CaptureTileService;

public final class TileAction implements Runnable {
    public final int action;
    public final CaptureTileService service;

    public TileAction(CaptureTileService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                CaptureTileService.runCapture(this.service);
                break;
            default:
                CaptureTileService.runRefresh(this.service);
                break;
        }
    }
}
