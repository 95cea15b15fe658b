#!/usr/bin/env python3
"""Builds src/main/assets/POIs.sqlite, the point-of-interest categories that DAL reads.

Level1POIs are the top categories, Level2POIs the kinds within each one. ServerPOIName is the
PointOfInterest type key sent to the server. Image names are drawables in res/drawable: the
type key without "POI_" in lower case (pin_<name> is its map pin). user_version matches DAL's
POI_DB_VERSION. Run from anywhere: python3 make_pois.py
"""
import os
import sqlite3

LEVEL1 = [
    # POIId, Name, Description, Image
    (1, 'Travel', 'Stations, airports and ports', 'travel'),
    (2, 'Accommodation', 'Hotels', 'accommodation'),
    (3, 'Eating out', 'Restaurants, cafes and pubs', 'eating_out'),
    (4, 'Entertainment', 'Cinemas, theatres, concerts and nightlife', 'entertainment'),
    (5, 'Shopping and services', 'Shops, banks and post offices', 'shopping'),
    (6, 'Health', 'Hospitals, surgeries and dentists', 'health'),
    (7, 'Sights and leisure', 'Museums, parks and sport', 'leisure'),
    (8, 'Public services', 'Schools, offices and places of worship', 'public_services'),
]

LEVEL2 = {
    1: [('Railway stations', 'POI_RAILWAY'), ('Airports', 'POI_AIRPORT'), ('Bus stations', 'POI_BUS'),
        ('Underground stations', 'POI_UNDERGROUND'), ('Ferry terminals', 'POI_FERRY')],
    2: [('Hotels', 'POI_HOTELS')],
    3: [('All restaurants', 'POI_FOOD_ALL'), ('Chinese', 'POI_FOOD_CHINESE'), ('Coffee shops', 'POI_COFFEE'),
        ('Fast food', 'POI_FOOD_FASTFOOD'), ('French', 'POI_FOOD_FRENCH'), ('Greek', 'POI_FOOD_GREEK'),
        ('Indian', 'POI_FOOD_INDIAN'), ('Italian', 'POI_FOOD_ITALIAN'), ('Japanese', 'POI_FOOD_JAPANESE'),
        ('Mexican', 'POI_FOOD_MEXICAN'), ('Other restaurants', 'POI_FOOD_OTHER'), ('Pubs', 'POI_FOOD_PUB'),
        ('Tapas', 'POI_FOOD_TAPAS'), ('Thai', 'POI_FOOD_THAI')],
    4: [('Arts centres', 'POI_ARTS'), ('Cinemas', 'POI_CINEMA'), ('Concert halls', 'POI_CONCERT'),
        ('Nightlife', 'POI_NIGHTLIFE'), ('Social clubs', 'POI_SOCIAL'), ('Theatres', 'POI_THEATRE')],
    5: [('Banks', 'POI_BANKS'), ('Post offices', 'POI_POSTOFFICE'), ('Shops', 'POI_SHOPS')],
    6: [('Dentists', 'POI_DENTIST'), ('Hospitals', 'POI_HOSPITAL'), ('Surgeries', 'POI_MEDICAL_SURGERY'),
        ('Other medical', 'POI_MEDICAL_OTHER')],
    7: [('Historic buildings', 'POI_HISTORICALBUILDING'), ('Museums', 'POI_MUSEUM'), ('Parks', 'POI_PARKS'),
        ('Recreation grounds', 'POI_RECREATIONALPARK'), ('Sports centres', 'POI_SPORTCENTRE'),
        ('Stadiums', 'POI_STADIUM')],
    8: [('Government offices', 'POI_GOVERNMENTOFFICE'), ('Places of worship', 'POI_WORSHIP'),
        ('Schools', 'POI_SCHOOLS')],
}

out = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'assets', 'POIs.sqlite')
if os.path.exists(out):
    os.remove(out)
db = sqlite3.connect(out)
db.executescript('''
CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');
CREATE TABLE Level1POIs (POIId INTEGER PRIMARY KEY, Name TEXT, SortOrder INTEGER, Description TEXT, Image TEXT);
CREATE TABLE Level2POIs (Level2POIId INTEGER PRIMARY KEY, POIId INTEGER, Name TEXT, Image TEXT, Tag INTEGER,
                         ServerPOIName TEXT);
PRAGMA user_version = 2;
''')
for order, (poi_id, name, description, image) in enumerate(LEVEL1, 1):
    db.execute('INSERT INTO Level1POIs VALUES (?, ?, ?, ?, ?)', (poi_id, name, order, description, image))
level2_id = 0
for poi_id, kinds in LEVEL2.items():
    for name, key in kinds:
        level2_id += 1
        db.execute('INSERT INTO Level2POIs VALUES (?, ?, ?, ?, ?, ?)',
                   (level2_id, poi_id, name, key[4:].lower(), 0, key))
db.commit()
db.execute('VACUUM')
db.close()
