// Hero first script
var HERO_VERSION = 2;
