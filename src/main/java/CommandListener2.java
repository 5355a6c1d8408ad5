/**
 * Single callback that receives a command as an int type; ContainerItem implements it.
 */
interface CommandListener2
{
    public void onCommand(int type);
}
