/*
 * Prints a fixed greeting line to standard output and exits.
 */
package com.garridor.infra;

public class Main {
    public static void main(String[] args) {
        System.out.println("Hello world!");
    }
}
