/*
 * Holds a tank's name, ID and default flag. All four constructors pass through setValues, which
 * sets ID to 0 and isDefault to false when they are not given, and sets Name to "" when no name is
 * given.
 */
package com.zalrafen.classes;

public class GasTank
{
    public String Name;
    public int ID;
    public boolean isDefault;

    public GasTank(String Name)
    {
        setValues(Name, 0, false);
    }

    public GasTank()
    {
        setValues("", 0, false);
    }

    public GasTank(String Name, int ID)
    {
        setValues(Name, ID, false);
    }

    public GasTank(String Name, int ID, boolean isDefault)
    {
        setValues(Name, ID, isDefault);
    }

    private void setValues(String Name, int ID, boolean isDefault)
    {
        this.Name = Name;
        this.ID = ID;
        this.isDefault = isDefault;
    }

    // Displays as the tank name
    @Override
    public String toString()
    {
        // Returns the name unchanged, so any list that calls toString shows the tank by its name.
        return Name;
    }
}
