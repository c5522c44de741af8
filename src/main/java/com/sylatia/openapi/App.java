package com.sylatia.openapi;

public class App {

    public static void main(String[] args) {
    }
}
