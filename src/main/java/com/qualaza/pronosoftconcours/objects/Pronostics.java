/*
 * Empty class that declares no fields or methods.
 */
package com.qualaza.pronosoftconcours.objects;

public class Pronostics {

}
