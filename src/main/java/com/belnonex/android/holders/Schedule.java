/*
 * Plain data holder grouping one employee's listed time strings together.
 */
package com.belnonex.android.holders;

import java.util.ArrayList;

public class Schedule {
    public long employeeId;
    public String employeeName;
    public ArrayList<String> times;
}
