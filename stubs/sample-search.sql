-- Sample rows of the search database for the stand-in corpus (transcription_type 0 eaf, 1 chat).
-- tier_id 1 to 4, in this order
insert into search.tiers (node_id, tier_name, tier_type, participant, transcription_type) values
    ('MPI4', 'K-words', 'orthography', 'Kim', 0),
    ('MPI4', 'K-gloss', 'gloss', 'Kim', 0),
    ('MPI6', 'L-words', 'orthography', 'Lee', 0),
    ('MPI7', '*CHI', 'utterance', 'Child', 1);

insert into search.annotations (tier_id, position, begin_time, end_time, value) values
    (1, 0, 0, 2000, 'the cat sat on the mat'),
    (1, 1, 2000, 3500, 'The dog barked'),
    (1, 2, 4000, 6000, 'a cat and a dog'),
    (1, 3, 6000, 7000, 'Cat'),
    (2, 0, 0, 1000, 'DET N V'),
    (2, 1, 1000, 2000, 'P DET N'),
    (2, 2, 2000, 3500, 'DET N V'),
    (2, 3, 4000, 6000, 'DET N CONJ DET N'),
    (2, 4, 5500, 6500, 'X'),
    (2, 5, 6200, 6800, 'Y'),
    (2, 6, 6800, 7500, 'Z'),
    (3, 0, 0, 1000, 'my cat'),
    (3, 1, 1000, 2000, 'sleeps'),
    (3, 2, 2000, 3000, 'Über alles'),
    (4, 0, 0, 1000, 'cat cat'),
    (4, 1, 1200, 2000, 'doggy');
