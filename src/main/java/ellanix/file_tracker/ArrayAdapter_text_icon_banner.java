package ellanix.file_tracker;

/**
 * One row of a folder listing in HomeActivity: the text shown with its icon, the file it stands
 * for, and its tick (checkbox is 1 when the file is in the record).
 */
public class ArrayAdapter_text_icon_banner
{
    public String label;
    public String absolutePath;
    public String fileName;
    public int checkbox = 0;

    public boolean isSelected()
    {  return checkbox == 1;  }

    public void setTicked()
    {  checkbox = 1;  }

    public void setUnTicked()
    {  checkbox = 0;  }
}
