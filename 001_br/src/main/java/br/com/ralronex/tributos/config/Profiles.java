/*
 * Holds Spring profile names as constants; the values that start with "!" negate a profile and
 * match whenever that profile is inactive.
 */
package br.com.ralronex.tributos.config;

public final class Profiles {

  // Spring profiles
  public static final String CLOUD = "cloud";
  public static final String ON_PREMISE = "onpremise";
  public static final String NOT_ON_PREMISE = "!onpremise";
  public static final String NOT_TEST = "!test";
  public static final String DEV = "dev";
  public static final String QA = "qa";
  public static final String LOCAL = "local";
  public static final String LOCAL_ORACLE = "localoracle";

  private Profiles() { }

}
