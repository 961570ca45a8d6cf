/*
 * Mutable record of an ID, a State and one int per calendar month; set overwrites all fourteen
 * fields at once, so a single instance can be refilled row after row.
 */
package com.jalnorel.sibleybirds.data;

public class BirdStateData
{
    public int ID;
    public int State;
    public int Jan;
    public int Feb;
    public int Mar;
    public int Apr;
    public int May;
    public int Jun;
    public int Jul;
    public int Aug;
    public int Sep;
    public int Oct;
    public int Nov;
    public int Dec;

    public void set(int id, int state, int jan, int feb, int mar, int apr, int may, int jun, int jul, int aug, int sep, int oct, int nov, int dec)
    {
        this.ID = id;
        this.State = state;
        this.Jan = jan;
        this.Feb = feb;
        this.Mar = mar;
        this.Apr = apr;
        this.May = may;
        this.Jun = jun;
        this.Jul = jul;
        this.Aug = aug;
        this.Sep = sep;
        this.Oct = oct;
        this.Nov = nov;
        this.Dec = dec;
    }


}
