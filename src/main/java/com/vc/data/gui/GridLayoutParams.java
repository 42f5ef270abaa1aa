package com.vc.data.gui;

public class GridLayoutParams {
}
