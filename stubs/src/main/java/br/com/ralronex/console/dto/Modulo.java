// Stands in for the maker's sign-in console client (br.com.ralronex.console): the product modules
// the console grants access to.
package br.com.ralronex.console.dto;

public enum Modulo {
    OXY_TRIBUTOS
}
