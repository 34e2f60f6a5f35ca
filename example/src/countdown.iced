for n in [3..1]
  await setTimeout defer(), 100
  console.log n
