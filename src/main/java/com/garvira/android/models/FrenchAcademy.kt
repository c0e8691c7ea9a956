package com.garvira.android.models

/**
 * The names of the French académies by the code the public school registry gives them
 * ([School.Opendata.academy]). A code missing here has no name to show.
 */
val FRENCH_ACADEMY: Map<String, String> = mapOf(
    "01" to "Paris",
    "02" to "Aix-Marseille",
    "03" to "Besançon",
    "04" to "Bordeaux",
    "05" to "Caen",
    "06" to "Clermont-Ferrand",
    "07" to "Dijon",
    "08" to "Grenoble",
    "09" to "Lille",
    "10" to "Lyon",
    "11" to "Montpellier",
    "12" to "Nancy-Metz",
    "13" to "Poitiers",
    "14" to "Rennes",
    "15" to "Strasbourg",
    "16" to "Toulouse",
    "17" to "Nantes",
    "18" to "Orléans-Tours",
    "19" to "Reims",
    "20" to "Amiens",
    "21" to "Rouen",
    "22" to "Limoges",
    "23" to "Nice",
    "24" to "Créteil",
    "25" to "Versailles",
    "27" to "Corse",
    "28" to "La Réunion",
    "31" to "Martinique",
    "32" to "Guadeloupe",
    "33" to "Guyane",
    "40" to "Nouvelle-Calédonie",
    "41" to "Polynésie française",
    "42" to "Wallis-et-Futuna",
    "43" to "Mayotte",
    "44" to "Saint-Pierre-et-Miquelon",
    "70" to "Normandie",
)
