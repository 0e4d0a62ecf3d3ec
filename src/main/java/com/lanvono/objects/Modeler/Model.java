package com.lanvono.objects.Modeler;

public class Model {
}
