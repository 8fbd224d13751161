/*
 * Serializable course options for showing correct answers and retaking, both on by default.
 */
package com.syrarel.leiapp.model;

import java.io.Serializable;

public class CourseConfig implements Serializable
{

    public boolean showCorrect = true;
    public boolean takeAgain = true;

}
