/**
 * Records which trigger's event MainCanvas is running; a new instance starts with none.
 */
public class EventState {
    // index of the running trigger in TileMap.actionTable, or -1 while no event runs
    public int eventSet = -1;
}
