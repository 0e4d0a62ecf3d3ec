package com.lanvono.objects.System;

public class ModuleDocGenerator {
}
