-- Sample corpus of the stand-in: node types 8 transcription, 16 media descriptor.
-- :'root' is the checkout's folder, set by stubs/db.
insert into nodes values
    ('MPI1', null, 'Demo Corpus', null, 1),
    ('MPI2', 'MPI1', 'Session A', null, 2),
    ('MPI3', 'MPI1', 'Lee & Park', null, 2),
    ('MPI4', 'MPI2', 'kim.eaf', 'text/x-eaf+xml', 8),
    ('MPI5', 'MPI2', 'kim.wav', 'audio/x-wav', 16),
    ('MPI6', 'MPI3', 'lee.eaf', 'text/x-eaf+xml', 8),
    ('MPI7', 'MPI3', 'park.cha', 'text/x-chat', 8);

insert into urls values
    ('MPI4', 1, 'file:' || :'root' || '/stubs/data/kim.eaf'),
    ('MPI4', 2, 'file:/C:/archive/Demo/kim.eaf'),
    ('MPI5', 1, 'file:' || :'root' || '/stubs/data/kim.wav'),
    ('MPI6', 1, 'file:' || :'root' || '/stubs/data/lee.eaf'),
    ('MPI6', 2, 'file:/C:/archive/Demo/lee.eaf'),
    ('MPI7', 1, 'file:' || :'root' || '/stubs/data/park.cha'),
    ('MPI7', 2, 'file:/C:/archive/Demo/park.cha');

-- lee.eaf is readable by alice alone
insert into readers values
    ('MPI1', null), ('MPI2', null), ('MPI3', null), ('MPI4', null), ('MPI5', null),
    ('MPI6', 'alice'), ('MPI7', null);
